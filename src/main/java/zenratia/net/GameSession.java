package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

import zenratia.es.MovementInput;

/**
 *  The player's session in a world once a character has been chosen:
 *  the avatar the player controls and the requests the client sends
 *  for it.  Shared by the server over RMI; everything but the queries
 *  is sent without waiting for an answer.
 */
public interface GameSession {

    /**
     *  Returns the entity of the avatar that this session controls.
     */
    public EntityId getAvatar();

    /**
     *  Runs a named command for the specified entity, usually the avatar.
     */
    @Asynchronous
    public void executeCommand( String command, EntityId target );

    /**
     *  Runs a named command for the specified entity with a pressed/released
     *  state, for example for an activation key that is held down.
     */
    @Asynchronous
    public void executeCommand( String command, EntityId target, boolean pressed );

    /**
     *  Runs the action with the specified id on the target with the
     *  specified parameters, for example an option the player picked.
     */
    @Asynchronous
    public void runAction( EntityId target, String actionId, Object... parameters );

    /**
     *  Sets the movement that the player currently asks for.  Sent every
     *  frame.
     */
    @Asynchronous
    public void setMovementInput( MovementInput input );

    /**
     *  Runs a line in the server's command shell.  Output comes back
     *  through GameSessionListener.newConsoleMessage().
     */
    @Asynchronous
    public void executeShell( String line );

    /**
     *  Answers a named data query with the specified arguments, or null
     *  when the server has no such data.  This is what DataSession's
     *  requests are sent as.
     */
    public Object getData( String name, Object[] args );
}
