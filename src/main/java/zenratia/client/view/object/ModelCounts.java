/*
 * Keeps named integer counters and shows each one as a value on the right side of the debug HUD.
 * Counters can be created and updated before the HUD exists; initialize later binds every existing
 * counter to the HUD and shows any count already set, and terminate removes them again.
 */
package zenratia.client.view.object;

import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.state.DebugHudState;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Just manages the various spatial count values
 *  for display in the stats.
 *
 */
public class ModelCounts {

    static Logger log = LoggerFactory.getLogger( ModelCounts.class );

    private DebugHudState debugHud;
    /**
     * Keyed by name, so a second createView or updateCount for the same name reuses the existing
     * view.
     */
    private Map<String, CountView> views = new HashMap<>();

    private VersionedHolder<String> mobCountView;
    private VersionedHolder<String> modelCountView;
    private VersionedHolder<String> largeModelCountView;
    private VersionedHolder<String> spatialCountView;

    public ModelCounts() {
    }

    public void updateCount( String name, int count ) {
        CountView view = getView(name, true );
        view.setCount( count );
    }

    public CountView createView( String name ) {
        return getView( name, true );
    }
 
    public void initialize( DebugHudState debugHud ) {
        this.debugHud = debugHud;
        for( CountView view : views.values() ) {
            view.initialize( debugHud );
        }
    }

    public void terminate() {
        for( CountView view : views.values() ) {
            view.terminate( debugHud );
        }
    }
 
    protected CountView getView( String name, boolean create ) {
        CountView view = views.get(name);
        // A view made before initialize gets a null HUD here and stays unbound until initialize
        // walks the map.
        if( view == null && create ) {
            view = new CountView( name );
            view.initialize(debugHud);
            views.put( name, view );
        }
        return view;
    }

    public class CountView {
        private String name;
        private int count;
        private VersionedHolder<String> view;
        
        public CountView( String name ) {
            this.name = name;
            // -1 marks a count that was never set, so initialize shows nothing for it, and a first
            // setCount of 0 still counts as a change.
            count = -1; 
        }
    
        protected void initialize( DebugHudState debugHud ) {
            if( debugHud != null ) {
                view = debugHud.createDebugValue(name, DebugHudState.Location.Right);
                if( count >= 0 ) {
                    view.setObject( String.valueOf(count) ); 
                }
            }
        }

        protected void terminate( DebugHudState debugHud ) {
            debugHud.removeDebugValue(name);
        }

        public void setCount( int count ) {
            // Unchanged values skip the HUD write, which matters because callers such as
            // MorphViewState push the same counts every frame.
            if( this.count == count ) {
                return;
            }
            this.count = count;   
            if( view != null ) {
                view.setObject( String.valueOf(count) );
            }           
        }

        public int getCount() {
            return count;
        }
    }

}
