package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Answers slow look-ups (strings by id from the session's DataSession and
 *  arbitrary queries) on a worker pool and hands the results back on the
 *  update thread.  A query made with a key supersedes any earlier query with
 *  the same key that has not delivered yet, so only the latest answer for
 *  that key reaches its consumer.
 */
public class BackgroundRetrieverState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BackgroundRetrieverState.class);

    private String workerPoolId;
    private JobState workers;
    private DataSession dataSession;

    // Strings by id never change during a session
    private Map<Integer, String> strings = new ConcurrentHashMap<>();

    // Only touched from the update thread
    private Map<Object, QueryJob> pending = new HashMap<>();

    public BackgroundRetrieverState( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
    }

    /**
     *  Delivers the text for the specified id to the consumer on the
     *  update thread.  Already known strings are delivered at once.
     */
    public void getString( int id, Consumer<String> result ) {
        String s = strings.get(id);
        if( s != null ) {
            result.accept(s);
            return;
        }
        // String jobs have no key, so they are never superseded. Two requests for an unknown id
        // each run a look-up.
        workers.execute(new QueryJob<String>(null, () -> lookupString(id), result));
    }

    /**
     *  Runs the supplier on the worker pool and passes its value to the
     *  consumer on the update thread.
     */
    public <T> void query( Object key, Supplier<T> supplier, Consumer<T> result ) {
        QueryJob<T> job = new QueryJob<>(key, supplier, result);
        if( key != null ) {
            // The old job is flagged as well as cancelled, because it may already be running or
            // finished. The flag makes its runOnUpdate() drop the result.
            QueryJob old = pending.put(key, job);
            if( old != null ) {
                old.superseded = true;
                workers.cancel(old);
            }
        }
        workers.execute(job);
    }

    protected String lookupString( int id ) {
        String s = dataSession.getText(id);
        if( s != null ) {
            // Null texts are not cached, so they are asked for again on the next request.
            strings.put(id, s);
        }
        return s;
    }

    @Override
    protected void initialize( Application app ) {
        // Both the worker pool and the game session must already be attached, or these calls
        // throw.
        this.workers = getState(workerPoolId, JobState.class, true);
        this.dataSession = getState(GameSessionState.class, true).getDataSession();
    }

    @Override
    protected void cleanup( Application app ) {
        // Flagged as well as cancelled, since some jobs may already be on a worker.
        for( QueryJob job : pending.values() ) {
            job.superseded = true;
            workers.cancel(job);
        }
        pending.clear();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    private class QueryJob<T> implements Job {
        private Object key;
        private Supplier<T> supplier;
        private Consumer<T> result;
        /**
         * Written on a worker thread and read on the update thread.
         */
        private volatile T value;
        private volatile boolean failed;
        private volatile boolean superseded;

        public QueryJob( Object key, Supplier<T> supplier, Consumer<T> result ) {
            this.key = key;
            this.supplier = supplier;
            this.result = result;
        }

        @Override
        public void runOnWorker() {
            // A job superseded before it starts never calls its supplier.
            if( superseded ) {
                return;
            }
            try {
                value = supplier.get();
            } catch( RuntimeException e ) {
                log.error("Error running background query for key:" + key, e);
                failed = true;
            }
        }

        @Override
        public double runOnUpdate() {
            // The entry is removed only if it still holds this job, so a newer query for the key
            // stays pending.
            if( key != null && pending.get(key) == this ) {
                pending.remove(key);
            }
            // Results that arrive after a newer query or after cleanup are dropped
            if( superseded || failed || !isInitialized() ) {
                return 0;
            }
            result.accept(value);
            return 1;
        }
    }
}
