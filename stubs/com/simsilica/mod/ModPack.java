/* Stand-in for the unserved com.simsilica.mod library: a small working mod loader written from its callers. */
package com.simsilica.mod;

import groovy.json.JsonSlurper;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A mod pack: a name and a list of Groovy scripts read from a JSON
 *  descriptor of the form
 *  <pre>
 *  { "name": "My Mod", "scripts": [ "setup.groovy", "more/other.groovy" ] }
 *  </pre>
 *  Script paths are relative to the descriptor.  Starting the pack runs
 *  its scripts in order; each script sees the manager's global bindings
 *  (app, stateManager, ...) as variables.  Stopping the pack calls the
 *  terminate() method of each script that defines one.
 */
abstract class ModPack {

    static Logger log = LoggerFactory.getLogger(ModPack.class);

    private final ModManager manager;
    private String name;
    private List<String> scripts = Collections.emptyList();
    private final List<Script> running = new ArrayList<>();

    protected ModPack( ModManager manager ) {
        this.manager = manager;
    }

    public String getName() {
        return name;
    }

    /**
     *  Opens the descriptor of this pack.
     */
    protected abstract Reader openDescriptor() throws IOException;

    /**
     *  Opens the script at the path given in the descriptor.
     */
    protected abstract Reader openScript( String path ) throws IOException;

    /**
     *  Returns the name of this pack when the descriptor gives none.
     */
    protected abstract String getDefaultName();

    /**
     *  Reads the descriptor.
     */
    protected void load() throws IOException {
        Object json;
        try( Reader in = openDescriptor() ) {
            json = new JsonSlurper().parse(in);
        }
        if( !(json instanceof Map) ) {
            throw new IOException("Mod descriptor is not a JSON object:" + getDefaultName());
        }
        Map<?, ?> map = (Map<?, ?>)json;
        Object nameValue = map.get("name");
        this.name = nameValue != null ? String.valueOf(nameValue) : getDefaultName();
        List<String> list = new ArrayList<>();
        Object scriptsValue = map.get("scripts");
        if( scriptsValue instanceof List ) {
            for( Object o : (List<?>)scriptsValue ) {
                list.add(String.valueOf(o));
            }
        } else if( scriptsValue != null ) {
            throw new IOException("'scripts' is not a list in mod descriptor:" + getDefaultName());
        }
        this.scripts = list;
    }

    protected List<String> getScripts() {
        return scripts;
    }

    /**
     *  Runs the scripts of this pack.  A script that fails is logged and
     *  the following scripts still run.
     */
    protected void start( GroovyShell shell ) {
        log.info("Starting mod:" + name);
        for( String path : scripts ) {
            try( Reader in = openScript(path) ) {
                Script script = shell.parse(in, scriptClassName(path));
                script.setBinding(new ModBinding(manager.getGlobalBindings()));
                script.run();
                running.add(script);
            } catch( Exception e ) {
                log.error("Error running script:" + path + " of mod:" + name, e);
            }
        }
    }

    /**
     *  Calls terminate() on the scripts that define it, newest first.
     */
    protected void stop() {
        log.info("Stopping mod:" + name);
        for( int i = running.size() - 1; i >= 0; i-- ) {
            Script script = running.get(i);
            try {
                if( !script.getMetaClass().respondsTo(script, "terminate").isEmpty() ) {
                    script.invokeMethod("terminate", null);
                }
            } catch( Exception e ) {
                log.error("Error terminating script:" + script.getClass().getName() + " of mod:" + name, e);
            }
        }
        running.clear();
    }

    protected boolean isManagerInitialized() {
        return manager.isInitialized();
    }

    protected GroovyShell getShell() {
        return manager.getShell();
    }

    private static String scriptClassName( String path ) {
        String base = path.substring(path.lastIndexOf('/') + 1);
        int dot = base.indexOf('.');
        if( dot > 0 ) {
            base = base.substring(0, dot);
        }
        StringBuilder sb = new StringBuilder();
        for( char c : base.toCharArray() ) {
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        if( sb.length() == 0 || !Character.isJavaIdentifierStart(sb.charAt(0)) ) {
            sb.insert(0, '_');
        }
        return sb + ".groovy";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (name != null ? name : getDefaultName()) + "]";
    }

    /**
     *  The variables of one script: its own variables first, then the
     *  manager's global bindings as they are when the script reads them.
     */
    private static class ModBinding extends Binding {
        private final Map<String, Object> globals;

        public ModBinding( Map<String, Object> globals ) {
            this.globals = globals;
        }

        @Override
        public Object getVariable( String name ) {
            if( super.hasVariable(name) ) {
                return super.getVariable(name);
            }
            if( globals.containsKey(name) ) {
                return globals.get(name);
            }
            throw new MissingPropertyException(name, getClass());
        }

        @Override
        public boolean hasVariable( String name ) {
            return super.hasVariable(name) || globals.containsKey(name);
        }
    }
}
