package zenratia.client.view.input;

import java.util.function.Consumer;

import zenratia.client.view.AvatarState;
import zenratia.client.view.object.ModelViewState;
import zenratia.net.GameSession;
import zenratia.sim.BlockHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hand manipulator for a creator's view of the world that
 *  sends block placement to the server.
 *
 *
 */
public class CreatorManipulator extends HandManipulator {

    /**
     * Leaves block placement to the server instead of editing the local world.
     */
    static Logger log = LoggerFactory.getLogger(CreatorManipulator.class);

    public CreatorManipulator( GameSession session,
                               AvatarState avatar,
                               ModelViewState models,
                               Consumer<String> defaultAction ) {
        super(session, avatar, models, defaultAction);
    }

    @Override
    protected void altPressBlock( BlockHit hit ) {

        // Ask the server to place at the hit block
        getSession().runAction(getTarget(), "place", hit);
    }
}
