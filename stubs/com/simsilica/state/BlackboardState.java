/* Stand-in replacing the served com.simsilica.state.BlackboardState (SiO2 1.8.0), which lacks the id constructor and
   watch/unwatch: keeps the served public members, written from its callers and the served class's signatures. */
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;
import com.simsilica.sim.Blackboard;
import com.simsilica.sim.BlackboardListener;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An app state that holds a Blackboard of shared values.  Constructed
 *  with an id it can be looked up by that id, for example
 *  getState("session", BlackboardState.class).
 *
 *  <p>watch() registers a consumer for the value of a key: from update(),
 *  on the render thread, the consumer is called with the key's value on
 *  the first update after watch() if the key has a value then, and
 *  afterwards each time a set() or update() of the key changes the value
 *  (by equals()).</p>
 */
public class BlackboardState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(BlackboardState.class);

    private Blackboard blackboard;
    private final SafeArrayList<Watch> watches = new SafeArrayList<>(Watch.class);
    // Latest value set for each string key, kept by a listener on the blackboard
    private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<>();

    public BlackboardState() {
        this(new Blackboard());
    }

    public BlackboardState( Blackboard blackboard ) {
        this.blackboard = blackboard;
        blackboard.addBlackboardListener(this::valueSet);
    }

    /**
     *  Creates a state with a new, empty Blackboard and the specified
     *  app state id.
     */
    public BlackboardState( String id ) {
        super(id);
        this.blackboard = new Blackboard();
        blackboard.addBlackboardListener(this::valueSet);
    }

    @SuppressWarnings("rawtypes")
    private void valueSet( String id, Class type, Object value ) {
        if( id != null && value != null ) {
            values.put(id, value);
        }
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    public <T> T get( Class<T> type ) {
        return blackboard.get(type);
    }

    public <T> T get( String id, Class<T> type ) {
        return blackboard.get(id, type);
    }

    public Object get( String id ) {
        return blackboard.get(id);
    }

    public <T> T get( Class<T> type, Callable<T> initialValue ) {
        return blackboard.get(type, initialValue);
    }

    public <T> T get( String id, Class<T> type, Callable<T> initialValue ) {
        return blackboard.get(id, type, initialValue);
    }

    public <T> T get( String id, Callable<T> initialValue ) {
        return blackboard.get(id, initialValue);
    }

    public void set( String id, Object value ) {
        blackboard.set(id, value);
    }

    public <T> void set( String id, Class<? super T> type, T value ) {
        blackboard.set(id, type, value);
    }

    public <T> void set( Class<? super T> type, T value ) {
        blackboard.set(type, value);
    }

    public void update( String id, Object value ) {
        blackboard.update(id, value);
    }

    public <T> void update( String id, Class<? super T> type, T value ) {
        blackboard.update(id, type, value);
    }

    public <T> void update( Class<? super T> type, T value ) {
        blackboard.update(type, value);
    }

    public void addBlackboardListener( BlackboardListener l ) {
        blackboard.addBlackboardListener(l);
    }

    public void removeBlackboardListener( BlackboardListener l ) {
        blackboard.removeBlackboardListener(l);
    }

    public <T> void onInitialize( Class<T> type, Consumer<T> consumer ) {
        blackboard.onInitialize(type, consumer);
    }

    public <T> void onInitialize( String id, Class<T> type, Consumer<T> consumer ) {
        blackboard.onInitialize(id, type, consumer);
    }

    @SuppressWarnings("rawtypes")
    public void onInitialize( String id, Consumer consumer ) {
        blackboard.onInitialize(id, consumer);
    }

    /**
     *  Calls the consumer from update() with the value of the key: first
     *  with the current value if there is one, then on every change.
     */
    public <T> void watch( String key, Consumer<T> consumer ) {
        Objects.requireNonNull(consumer);
        if( !values.containsKey(key) ) {
            try {
                values.putIfAbsent(key, blackboard.get(key));
            } catch( IllegalArgumentException e ) {
                // No value yet
            }
        }
        watches.add(new Watch(key, consumer));
    }

    /**
     *  Removes a consumer added with watch() for the same key.
     */
    public <T> void unwatch( String key, Consumer<T> consumer ) {
        for( Watch watch : watches.getArray() ) {
            if( watch.key.equals(key) && watch.consumer == consumer ) {
                watches.remove(watch);
                return;
            }
        }
        log.warn("unwatch(" + key + ", " + consumer + ") was not watched");
    }

    @Override
    public void update( float tpf ) {
        for( Watch watch : watches.getArray() ) {
            watch.check();
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    private class Watch {
        private final String key;
        private final Consumer<Object> consumer;
        private Object last;

        @SuppressWarnings("unchecked")
        public Watch( String key, Consumer<?> consumer ) {
            this.key = key;
            this.consumer = (Consumer<Object>)consumer;
        }

        public void check() {
            Object value = values.get(key);
            if( value == null || value.equals(last) ) {
                return;
            }
            last = value;
            consumer.accept(value);
        }
    }
}
