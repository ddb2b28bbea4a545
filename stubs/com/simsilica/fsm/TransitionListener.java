/* Stand-in for the unserved com.simsilica.fsm library: a small working state machine written from its callers. */
package com.simsilica.fsm;

/**
 *  Called for a state machine transition: as an enter or exit action
 *  of a state or as a listener registered with
 *  StateMachine.addTransitionListener().
 */
public interface TransitionListener<S> {
    public void transition( TransitionEvent<S> event );
}
