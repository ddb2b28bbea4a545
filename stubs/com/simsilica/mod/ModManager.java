/* Stand-in for the unserved com.simsilica.mod library: a small working mod loader written from its callers. */
package com.simsilica.mod;

import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Loads mod packs (from *.mod.json files or classpath resources) and runs
 *  their Groovy scripts with a set of global bindings.  Packs run in the
 *  order they were loaded when initialize() is called; a pack loaded
 *  after that runs right away.  terminate() stops all packs.
 *
 *  <p>Pack format, script paths relative to the descriptor:</p>
 *  <pre>
 *  { "name": "My Mod", "scripts": [ "setup.groovy", "more/other.groovy" ] }
 *  </pre>
 */
public class ModManager {

    static Logger log = LoggerFactory.getLogger(ModManager.class);

    private final Map<String, Object> globals = new LinkedHashMap<>();
    private final List<ModPack> packs = new ArrayList<>();
    private GroovyShell shell;
    private boolean initialized;

    public ModManager() {
    }

    /**
     *  Sets a variable that every script sees, also scripts already
     *  running when they read it later.
     */
    public void setGlobalBinding( String name, Object value ) {
        globals.put(name, value);
    }

    Map<String, Object> getGlobalBindings() {
        return globals;
    }

    /**
     *  Loads the mod pack described by the *.mod.json file.
     */
    public FileModPack loadModPack( File file ) {
        FileModPack pack = new FileModPack(this, file);
        add(pack);
        return pack;
    }

    /**
     *  Loads the mod pack described by the classpath resource, for example
     *  "/zenratia/base-includes.json".
     */
    public void loadFromResource( String resource ) {
        add(new ResourceModPack(this, resource));
    }

    protected void add( ModPack pack ) {
        try {
            pack.load();
        } catch( IOException e ) {
            throw new IllegalArgumentException("Error loading mod pack:" + pack, e);
        }
        log.info("Loaded mod:" + pack.getName() + " scripts:" + pack.getScripts());
        packs.add(pack);
        if( initialized ) {
            pack.start(getShell());
        }
    }

    /**
     *  Runs the scripts of all loaded packs.
     */
    public void initialize() {
        if( initialized ) {
            return;
        }
        initialized = true;
        for( ModPack pack : new ArrayList<>(packs) ) {
            pack.start(getShell());
        }
    }

    /**
     *  Stops all packs, the last loaded first.
     */
    public void terminate() {
        if( !initialized ) {
            return;
        }
        initialized = false;
        for( int i = packs.size() - 1; i >= 0; i-- ) {
            packs.get(i).stop();
        }
    }

    boolean isInitialized() {
        return initialized;
    }

    GroovyShell getShell() {
        if( shell == null ) {
            shell = new GroovyShell(ModManager.class.getClassLoader());
        }
        return shell;
    }
}
