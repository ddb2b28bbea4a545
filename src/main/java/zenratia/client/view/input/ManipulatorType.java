/*
 * Input handler contract: target entity, view updates, per-frame time, main and alt button press
 * or release, and integer change steps.
 */
package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public interface ManipulatorType {

    public void setTarget( EntityId target );
 
    public void viewChanged( Vec3d pos, Quatd facing );
    
    public void update( float tpf );
    
    public void activate( boolean pressed );

    public void altActivate( boolean pressed );
    
    public void change( int delta );
}
