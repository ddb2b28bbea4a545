package zenratia.shell;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A small command shell: named commands run from text lines
 *  ("name arguments..."), an output for the commands' messages and
 *  named variables that commands can use.
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    /**
     * A TreeMap is not thread-safe, so every access to it is synchronized on the shell. Adding a
     * name that is already there replaces that command.
     */
    private final Map<String, AbstractShellCommand> commands = new TreeMap<>();
    /**
     * A concurrent map, so neither a variable's name nor its value may be null: put() throws
     * NullPointerException.
     */
    private final Map<String, Object> variables = new ConcurrentHashMap<>();
    /**
     * Until setOutput() is called, lines go to the log at info level.
     */
    private Consumer<String> output = line -> log.info(line);

    public CommandShell() {
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    /**
     *  Sends a line to the shell's output.
     */
    public void echo( String line ) {
        output.accept(line);
    }

    public synchronized void addCommand( String name, AbstractShellCommand command ) {
        commands.put(name, command);
    }

    /**
     *  Returns the commands by name, in name order.
     */
    public synchronized Map<String, AbstractShellCommand> getCommands() {
        // A copy, so callers can iterate over it without holding the shell's lock.
        return Collections.unmodifiableMap(new TreeMap<>(commands));
    }

    public void put( String name, Object value ) {
        variables.put(name, value);
    }

    public Object get( String name ) {
        return variables.get(name);
    }

    /**
     *  Runs a command line: the first word names the command and the rest,
     *  trimmed, is passed to it as its arguments.  An unknown command is
     *  reported to the output.  Returns the command's result, null for an
     *  empty line or an unknown command.
     */
    public Object execute( String line ) {
        String s = line.trim();
        if( s.isEmpty() ) {
            return null;
        }
        int split = 0;
        // The name ends at the first whitespace: "echo   hi there" gives name "echo" and arguments
        // "hi there".
        while( split < s.length() && !Character.isWhitespace(s.charAt(split)) ) {
            split++;
        }
        String name = s.substring(0, split);
        String args = s.substring(split).trim();

        AbstractShellCommand command;
        // The lock covers only the lookup. The command runs without it, so a slow command does not
        // block addCommand(), and commands can call back into the shell.
        synchronized( this ) {
            command = commands.get(name);
        }
        if( command == null ) {
            // Command names are case-sensitive.
            echo("Unknown command:" + name);
            return null;
        }
        return command.execute(this, args);
    }
}
