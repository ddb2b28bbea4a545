/*
 * Gives each GameSessionListener callback an empty body, so a subclass overrides only the calls it
 * handles and the others are dropped.
 */
package zenratia.net;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  A GameSessionListener that ignores every call, for subclasses
 *  that only care about some of them.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    public DefaultGameSessionListener() {
    }

    @Override
    public void setAvatar( EntityId avatar ) {
    }

    @Override
    public void newConsoleMessage( String msg ) {
    }

    @Override
    public void showPrompt( EntityId target, PromptType type, String prompt ) {
    }

    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options ) {
    }

    /**
     * Both showOptions forms are empty here, so a subclass that needs the close option has to
     * override this three-argument form as well.
     */
    @Override
    public void showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption ) {
    }

    @Override
    public void openContainer( EntityId container ) {
    }

    @Override
    public void closeContainer( EntityId container ) {
    }
}
