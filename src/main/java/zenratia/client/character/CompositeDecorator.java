/*
 * Fans each decorator call out to a fixed array of delegates, in the order they were given, so
 * several decorators act as one.
 */
package zenratia.client.character;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeDecorator implements CharacterDecorator {
 
    static Logger log = LoggerFactory.getLogger(CompositeDecorator.class);
    
    /**
     * Called in array order for every method; the array passed in is kept as it is.
     */
    private CharacterDecorator[] delegates;
    
    public CompositeDecorator( CharacterDecorator... delegates ) {
        this.delegates = delegates;
    } 
    
    @Override
    public void setRig( CharacterRig rig ) {
        for( CharacterDecorator delegate : delegates ) {
            delegate.setRig(rig);
        }
    }
    
    @Override
    public void setSpatial( Spatial spatial ) {
        for( CharacterDecorator delegate : delegates ) {
            delegate.setSpatial(spatial);
        }
    }

    @Override
    public void setShapeName( ShapeName name ) {
        for( CharacterDecorator delegate : delegates ) {
            delegate.setShapeName(name);
        }
    }
    
    @Override
    public boolean apply() {
        boolean result = false;
        // Every delegate's apply() is called each time, with no early exit, so all of them get
        // their update; the result is true if any delegate changed something.
        for( CharacterDecorator delegate : delegates ) {
            if( delegate.apply() ) {
                result = true;
            }
        }
        return result;
    }
}
