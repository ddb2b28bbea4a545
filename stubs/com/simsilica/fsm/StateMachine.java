/* Stand-in for the unserved com.simsilica.fsm library: a small working state machine written from its callers. */
package com.simsilica.fsm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A finite state machine with states of type S driven by events of
 *  type E.
 *
 *  <p>Rules, checked in this order when an event is triggered:
 *  the current state's own transitions and terminations, then the
 *  default transitions and terminations that apply from any state.
 *  A per-state rule for an event therefore overrides a default one.
 *  An event with no rule from the current state, or any event while
 *  the machine is not running, is logged and ignored.</p>
 *
 *  <p>A transition runs the exit actions of the old state, then the
 *  matching transition listeners, then the enter actions of the new
 *  state.  A transition back to the current state keeps the machine
 *  in that state: only the listeners run, no exit or enter actions.
 *  A termination runs the exit actions of the current state and the
 *  matching listeners, stops the machine and then runs the onStop
 *  actions.</p>
 *
 *  <p>Events triggered while a transition is running (for example
 *  from inside an enter action) are queued and processed, in order,
 *  once the running transition is complete.  The machine is meant to
 *  be driven from a single thread.</p>
 */
public class StateMachine<S, E> {

    static Logger log = LoggerFactory.getLogger(StateMachine.class);

    private final Map<S, State> states = new HashMap<>();
    private final Map<E, S> defaultTransitions = new HashMap<>();
    private final Set<E> defaultTerminations = new HashSet<>();
    private final List<ListenerEntry> listeners = new ArrayList<>();
    private final List<Runnable> stopActions = new ArrayList<>();

    private S start;
    private State current;
    private boolean running;

    private boolean processing;
    private final Queue<Runnable> pending = new ArrayDeque<>();

    public StateMachine() {
    }

    /**
     *  Sets the state that start() enters and returns it for further
     *  configuration.
     */
    public State setStart( S id ) {
        this.start = id;
        return getState(id);
    }

    /**
     *  Returns the state object for the specified id, creating it if
     *  it does not exist yet.
     */
    public State getState( S id ) {
        return states.computeIfAbsent(id, State::new);
    }

    /**
     *  Returns the current state or null if the machine is not running.
     */
    public State getCurrentState() {
        return current;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     *  Adds a transition on the specified event that applies from any
     *  state that has no rule of its own for that event.
     */
    public void addDefaultTransition( E event, S to ) {
        defaultTerminations.remove(event);
        defaultTransitions.put(event, to);
    }

    /**
     *  Adds a termination on the specified event that applies from any
     *  state that has no rule of its own for that event.
     */
    public void addDefaultTermination( E event ) {
        defaultTransitions.remove(event);
        defaultTerminations.add(event);
    }

    /**
     *  Adds a listener called for every transition or termination that
     *  matches all of the non-null arguments: the state left, the state
     *  entered (null for a termination), the event and the type of the
     *  payload, which must be an instance of payloadType.
     */
    public <P> void addTransitionListener( S from, S to, E event, Class<P> payloadType,
                                           TransitionListener<S> listener ) {
        listeners.add(new ListenerEntry(from, to, event, payloadType, listener));
    }

    /**
     *  Adds an action that is run each time the machine stops because
     *  of a termination.
     */
    public void onStop( Runnable action ) {
        stopActions.add(action);
    }

    public void start() {
        start(null);
    }

    /**
     *  Enters the start state, passing the payload to its enter actions.
     *  If the machine is already running then the current state is exited
     *  first and the machine starts over.
     */
    public void start( Object payload ) {
        if( start == null ) {
            throw new IllegalStateException("No start state has been set");
        }
        process(() -> doStart(payload));
    }

    public void trigger( E event ) {
        trigger(event, null);
    }

    /**
     *  Triggers the specified event with a payload that is passed to the
     *  exit actions, listeners and enter actions of the transition.
     */
    public void trigger( E event, Object payload ) {
        process(() -> doTrigger(event, payload));
    }

    /**
     *  Runs the step now, or queues it when a step is already running so
     *  that steps triggered from actions and listeners run after it.
     */
    protected void process( Runnable step ) {
        pending.add(step);
        if( processing ) {
            return;
        }
        processing = true;
        try {
            Runnable next;
            while( (next = pending.poll()) != null ) {
                next.run();
            }
        } finally {
            processing = false;
            pending.clear();
        }
    }

    protected void doStart( Object payload ) {
        State to = getState(start);
        if( running ) {
            log.warn("Restarting running state machine, current state:" + current);
            TransitionEvent<S> restart = new TransitionEvent<>(current.id, to.id, null, payload);
            current.runExit(restart);
        }
        TransitionEvent<S> event = new TransitionEvent<>(null, to.id, null, payload);
        running = true;
        notifyListeners(event);
        current = to;
        to.runEnter(event);
    }

    protected void doTrigger( E event, Object payload ) {
        if( !running ) {
            log.warn("Ignoring event:" + event + ", the state machine is not running");
            return;
        }
        State from = current;
        S target;
        boolean terminate;
        if( from.transitions.containsKey(event) ) {
            target = from.transitions.get(event);
            terminate = false;
        } else if( from.terminations.contains(event) ) {
            target = null;
            terminate = true;
        } else if( defaultTransitions.containsKey(event) ) {
            target = defaultTransitions.get(event);
            terminate = false;
        } else if( defaultTerminations.contains(event) ) {
            target = null;
            terminate = true;
        } else {
            log.warn("No transition for event:" + event + " from state:" + from.id + ", ignoring");
            return;
        }

        if( terminate ) {
            TransitionEvent<S> te = new TransitionEvent<>(from.id, null, event, payload);
            from.runExit(te);
            notifyListeners(te);
            running = false;
            current = null;
            for( Runnable action : new ArrayList<>(stopActions) ) {
                action.run();
            }
            return;
        }

        State to = getState(target);
        TransitionEvent<S> te = new TransitionEvent<>(from.id, to.id, event, payload);
        if( to == from ) {
            // Staying in the same state
            notifyListeners(te);
            return;
        }
        from.runExit(te);
        notifyListeners(te);
        current = to;
        to.runEnter(te);
    }

    protected void notifyListeners( TransitionEvent<S> event ) {
        for( ListenerEntry entry : new ArrayList<>(listeners) ) {
            if( entry.matches(event) ) {
                entry.listener.transition(event);
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[current=" + current + ", running=" + running + "]";
    }

    /**
     *  One state of the machine: its id, its own transitions and
     *  terminations and its enter and exit actions.
     */
    public class State {
        private final S id;
        private final Map<E, S> transitions = new HashMap<>();
        private final Set<E> terminations = new HashSet<>();
        private final List<TransitionListener<S>> enterActions = new ArrayList<>();
        private final List<TransitionListener<S>> exitActions = new ArrayList<>();

        protected State( S id ) {
            this.id = id;
        }

        public S getId() {
            return id;
        }

        /**
         *  Makes the event move the machine from this state to the specified
         *  state.
         */
        public State addTransition( E event, S to ) {
            terminations.remove(event);
            transitions.put(event, to);
            return this;
        }

        /**
         *  Makes the event stop the machine when it is in this state.
         */
        public State addTermination( E event ) {
            transitions.remove(event);
            terminations.add(event);
            return this;
        }

        public State onEnter( Runnable action ) {
            Objects.requireNonNull(action);
            enterActions.add(event -> action.run());
            return this;
        }

        public State onEnter( TransitionListener<S> action ) {
            enterActions.add(Objects.requireNonNull(action));
            return this;
        }

        public State onExit( Runnable action ) {
            Objects.requireNonNull(action);
            exitActions.add(event -> action.run());
            return this;
        }

        public State onExit( TransitionListener<S> action ) {
            exitActions.add(Objects.requireNonNull(action));
            return this;
        }

        protected void runEnter( TransitionEvent<S> event ) {
            for( TransitionListener<S> action : new ArrayList<>(enterActions) ) {
                action.transition(event);
            }
        }

        protected void runExit( TransitionEvent<S> event ) {
            for( TransitionListener<S> action : new ArrayList<>(exitActions) ) {
                action.transition(event);
            }
        }

        @Override
        public String toString() {
            return "State[" + id + "]";
        }
    }

    private class ListenerEntry {
        private final S from;
        private final S to;
        private final E event;
        private final Class<?> payloadType;
        private final TransitionListener<S> listener;

        public ListenerEntry( S from, S to, E event, Class<?> payloadType, TransitionListener<S> listener ) {
            this.from = from;
            this.to = to;
            this.event = event;
            this.payloadType = payloadType;
            this.listener = Objects.requireNonNull(listener);
        }

        public boolean matches( TransitionEvent<S> te ) {
            if( from != null && !from.equals(te.from) ) {
                return false;
            }
            if( to != null && !to.equals(te.to) ) {
                return false;
            }
            if( event != null && !event.equals(te.event) ) {
                return false;
            }
            if( payloadType != null && !payloadType.isInstance(te.getPayload()) ) {
                return false;
            }
            return true;
        }
    }
}
