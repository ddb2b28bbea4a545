package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

import zenratia.net.GameMessages;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The setup that a client connecting to a remote server does itself and
 *  that a game hosted in the same process has already done: registering
 *  the entity components and the other classes that cross the wire (the
 *  clothing cells' fabrics are block types, whose index is static and
 *  needs no setup).  Runs as soon as it is added to the connection, before
 *  the connection starts.
 */
public class FabricIndexSetup extends AbstractClientService {

    static Logger log = LoggerFactory.getLogger(FabricIndexSetup.class);

    /**
     * Only used to name the application in the log.
     */
    private Application app;

    public FabricIndexSetup( Application app ) {
        this.app = app;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("Setting up the client's network classes for:" + app);
        // The classes must be registered before the connection starts, or its messages cannot be
        // read or written.
        GameMessages.initialize();
    }
}
