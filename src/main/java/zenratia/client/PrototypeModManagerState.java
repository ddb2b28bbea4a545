/*
 * Runs the game's prototype content through a ModManager: initialize loads a base include list
 * from the classpath plus every file ending in ".mod.json" in a prototype-mods directory,
 * publishes the app, GUI roots, this state and the state manager as global bindings, and starts
 * the manager. While enabled, update checks the loaded mod files about once a second and reloads
 * any that changed. cleanup terminates the manager.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.util.SafeArrayList;
import com.simsilica.mod.FileModPack;
import com.simsilica.mod.ModManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A temporary state for running the existing/prototype
 *  game using the mod tools.
 *
 */
public class PrototypeModManagerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PrototypeModManagerState.class);

    /**
     * Relative path, so it is resolved against the process's working directory.
     */
    private File modRoot = new File("prototype-mods");
    private ModManager modManager;
    
    /**
     * getArray returns a snapshot array, so checkMods iterates without an iterator object.
     */
    private SafeArrayList<FileModPack> fileMods = new SafeArrayList<>(FileModPack.class);
    
    /**
     * Seconds between checks; nextUpdate accumulates frame time, and at 60 frames per second it
     * passes 1 after about 61 frames, then resets to 0.
     */
    private float refreshInterval = 1;
    private float nextUpdate;
    
    public PrototypeModManagerState() {
        this.modManager = new ModManager();
    }

    public ModManager getModManager() {
        return modManager;
    }
    
    protected void loadModFiles() {
        for( File f : modRoot.listFiles() ) {
            // The suffix test is case-insensitive, so "Foo.MOD.JSON" is also loaded.
            if( !f.getName().toLowerCase().endsWith(".mod.json") )
                continue;
            fileMods.add(modManager.loadModPack(f));
        }
    }

    @Override
    protected void initialize(Application app) {
    
        // The base includes load before any file mods from the directory.
        modManager.loadFromResource("/zenratia/base-includes.json");
        
        if( modRoot.exists() ) {
            loadModFiles();
        }

        // All bindings are set before modManager.initialize() is called.
        modManager.setGlobalBinding("app", app);
        modManager.setGlobalBinding("gui", getState(PerspectiveGuiState.class, true).getRoot());
        modManager.setGlobalBinding("glassRoot", getState(PerspectiveGuiState.class, true).getRawGlassRoot());
        modManager.setGlobalBinding("prototypeState", this);
        modManager.setGlobalBinding("stateManager", app.getStateManager());
        
        modManager.initialize();        
    }

    @Override
    protected void cleanup(Application app) {
        modManager.terminate();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
            
    @Override
    public void update( float tpf ) {
        nextUpdate += tpf;
        if( nextUpdate > refreshInterval ) {
            nextUpdate = 0;
            checkMods();
        }
    }
    
    /**
     * Only directory mods are polled; the classpath base includes are never reloaded.
     */
    protected void checkMods() {
        for( FileModPack mod : fileMods.getArray() ) {
            if( mod.hasChanged() ) {
                log.info("Reloading:" + mod);
                mod.reload();
            }
        }
    }
}
