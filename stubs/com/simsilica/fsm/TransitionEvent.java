/* Stand-in for the unserved com.simsilica.fsm library: a small working state machine written from its callers. */
package com.simsilica.fsm;

/**
 *  Describes one transition of a StateMachine: the state it left
 *  (null when the machine starts), the state it enters (null when
 *  the machine terminates), the event that caused it (null when the
 *  machine starts) and the payload given with the event.
 */
public class TransitionEvent<S> {

    final S from;
    final S to;
    final Object event;
    private final Object payload;

    TransitionEvent( S from, S to, Object event, Object payload ) {
        this.from = from;
        this.to = to;
        this.event = event;
        this.payload = payload;
    }

    public S getFrom() {
        return from;
    }

    /**
     *  Returns the payload as whatever type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public <P> P getPayload() {
        return (P)payload;
    }

    /**
     *  Returns the payload cast to the specified type, or fails with a
     *  ClassCastException if the payload is not of that type.
     */
    public <P> P getPayload( Class<P> type ) {
        return type.cast(payload);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[from=" + from + ", to=" + to
                + ", event=" + event + ", payload=" + payload + "]";
    }
}
