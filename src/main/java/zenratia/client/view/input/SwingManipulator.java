/*
 * Wraps another manipulator and forwards target, view, update, alt and change calls to it when one
 * is given, while the main button toggles the avatar's primary drag flag instead. With a null
 * delegate, only the main button has any effect beyond storing the target.
 */
package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.client.view.AvatarState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingManipulator implements ManipulatorType {

    static Logger log = LoggerFactory.getLogger(SwingManipulator.class);

    private AvatarState avatar;
    private ManipulatorType delegate;
    private EntityId target;
    
    public SwingManipulator( AvatarState avatar, ManipulatorType delegate ) {
        this.avatar = avatar;
        this.delegate = delegate;
    }
    
    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
        if( delegate != null ) {
            delegate.setTarget(target);
        } 
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        if( delegate != null ) {
            delegate.viewChanged(pos, facing);
        }
    }
    
    @Override
    public void update( float tpf ) {
        if( delegate != null ) {
            delegate.update(tpf);
        }
    }
    
    @Override
    public void activate( boolean pressed ) {
        // A press turns primary drag on and a release turns it off; nothing reaches the delegate.
        avatar.setPrimaryDrag(pressed);
    }

    @Override
    public void altActivate( boolean pressed ) {
        if( delegate != null ) {
            delegate.altActivate(pressed);
        }
    }
    
    @Override
    public void change( int delta ) {
        if( delegate != null ) {
            delegate.change(delta);
        }
    }
}
