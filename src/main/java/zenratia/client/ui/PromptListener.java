package zenratia.client.ui;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  Gets the first look at prompts and options from the server before
 *  UserPromptState shows them.  A listener that handles one returns true
 *  and the prompt or options go no further.
 */
public interface PromptListener {

    /**
     * Returns true when this listener has shown the prompt itself. UserPromptState then does not
     * show it.
     */
    public boolean showPrompt( EntityId target, PromptType type, String prompt );

    /**
     * Same rule as showPrompt(): true means these options stop here.
     */
    public boolean showOptions( EntityId target, List<Option<EntityId>> options, Option<EntityId> closeOption );
}
