package zenratia.client.character;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import zenratia.shape.ShapeName;

/**
 *  Applies some outside decoration to a character spatial as part
 *  of the overall representation.
 */
public interface CharacterDecorator {
    
    /**
     * Implementations may rescan the spatial here, so callers should pass the same instance to
     * avoid redundant work.
     */
    public void setSpatial( Spatial spatial );
    
    public void setShapeName( ShapeName name );
    
    /**
     * Only decorators that act on the rig need to override this.
     */
    default public void setRig( CharacterRig rig ) {
    }
    
    /**
     *  Call every frame to make changes to the representation.
     *  Implementers should return true if they actually made
     *  any changes this frame and false otherwise.
     */
    public boolean apply();

}
