package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.mod.ModManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs the client-side mods of a game session through a ModManager
 *  that lives as long as the session.  Mod packs are the "*.mod.json"
 *  files in the client mod folder, when it exists.
 */
public class ClientModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ClientModManagerState.class);

    private File modRoot = new File("client-mods");
    private ModManager modManager;

    public ClientModManagerState() {
        // The manager lives from construction until cleanup() terminates it.
        this.modManager = new ModManager();
    }

    @Override
    protected void initialize( Application app ) {
        if( modRoot.isDirectory() ) {
            // Files are loaded in the order the file system lists them, which is not defined.
            for( File f : modRoot.listFiles() ) {
                // The suffix match ignores case, so "X.MOD.JSON" also loads.
                if( !f.getName().toLowerCase().endsWith(".mod.json") ) {
                    continue;
                }
                log.info("Loading client mod:" + f);
                modManager.loadModPack(f);
            }
        }

        // Throws if no GameSessionState is attached.
        GameSessionState session = getState(GameSessionState.class, true);
        // Bindings are set before initialize() so that mods can use them while initializing.
        modManager.setGlobalBinding("app", app);
        modManager.setGlobalBinding("stateManager", app.getStateManager());
        modManager.setGlobalBinding("session", session);
        modManager.setGlobalBinding("singlePlayer", session.isSinglePlayer());

        modManager.initialize();
    }

    @Override
    protected void cleanup( Application app ) {
        modManager.terminate();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
