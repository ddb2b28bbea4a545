package zenratia.net;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 *  A named data query for DataSession.requestData(): the name and
 *  arguments sent to the server, the type the answer should have and
 *  the callback that receives it.
 */
public class DataRequest {

    /**
     * Receives a plain Object. The type field is the class the answer should have, so the callback
     * casts.
     */
    private Consumer<Object> callback;
    private Class<?> type;
    private String name;
    /**
     * Stored as given, not copied.
     */
    private Object[] args;

    public DataRequest( Consumer<Object> callback, Class<?> type, String name, Object[] args ) {
        this.callback = callback;
        this.type = type;
        this.name = name;
        this.args = args;
    }

    public Consumer<Object> getCallback() {
        return callback;
    }

    public Class<?> getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // Arrays.toString lists the argument values and prints "null" for null args.
        return getClass().getSimpleName() + "[name=" + name + ", args=" + Arrays.toString(args) + ", type=" + type + "]";
    }
}
