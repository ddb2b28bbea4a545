package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  Told by the server about things that happen in the player's game
 *  session.  The calls arrive on a network thread.
 */
public interface GameSessionListener {

    /**
     *  Called when the session's avatar is set or changes.
     */
    @Asynchronous
    public void setAvatar( EntityId avatar );

    /**
     *  Called with each line of output from the server's command shell.
     */
    @Asynchronous
    public void newConsoleMessage( String msg );

    /**
     *  Asks the client to show a prompt of the specified type about the target.
     */
    @Asynchronous
    public void showPrompt( EntityId target, PromptType type, String prompt );

    /**
     *  Asks the client to show options for the target.
     */
    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options );

    /**
     *  Asks the client to show options for the target with an option that
     *  is run when the options are closed without a choice.
     */
    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption );

    /**
     *  Asks the client to show the contents of a container.
     */
    @Asynchronous
    public void openContainer( EntityId container );

    /**
     *  Asks the client to stop showing a container.
     */
    @Asynchronous
    public void closeContainer( EntityId container );
}
