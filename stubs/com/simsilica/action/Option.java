/* Stand-in for the unserved com.simsilica.action library: an action option, written from its callers. */
package com.simsilica.action;

import java.util.Arrays;

/**
 *  One choice offered to the player: the text to display, the id of
 *  the action to run when chosen, the parameters to pass to that action
 *  and the target object the action applies to (null means the target
 *  of the prompt that shows the option).
 *
 *  <p>Sent from the server over RMI: the fields are private, not final,
 *  and there is a no-argument constructor for jME's FieldSerializer.</p>
 */
public class Option<T> {

    private T target;
    private String actionId;
    private String display;
    private Object[] parameters;

    protected Option() {
    }

    public Option( T target, String actionId, String display, Object... parameters ) {
        this.target = target;
        this.actionId = actionId;
        this.display = display;
        this.parameters = parameters;
    }

    public T getTarget() {
        return target;
    }

    public String getActionId() {
        return actionId;
    }

    public String getDisplay() {
        return display;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "Option[target=" + target + ", actionId=" + actionId + ", display=" + display
                + ", parameters=" + Arrays.toString(parameters) + "]";
    }
}
