package zenratia.client;

import com.simsilica.ethereal.TimeSource;
import com.simsilica.sim.GameSystemManager;

/**
 *  A GameSystemManager whose step time follows the server-synchronized
 *  time source instead of the local clock, so client-side systems run on
 *  the same time line as the server.
 */
public class ClientGameSystemManager extends GameSystemManager {

    private TimeSource timeSource;

    public ClientGameSystemManager( TimeSource timeSource ) {
        this.timeSource = timeSource;
    }

    @Override
    protected void updateTime() {
        // Step time always comes from the synchronized time source, never from the local clock.
        getStepTime().update(timeSource.getTime());
    }
}
