/*
 * While enabled, narrows the camera to a 50 degree field of view, turns on a depth-of-field effect
 * and pulls the third-person camera in to zero distance. When disabled, it restores the saved
 * field of view and distance and removes the effect. About ten times a second it casts a ray from
 * the camera through the mouse cursor into the world through PickState. It then sends the picked
 * block and object to the game session as a "detailTest" action for the local avatar.
 */
package zenratia.client.ui.detail;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.simsilica.mathd.Vec3d;
import com.simsilica.state.CameraState;

import zenratia.client.GameSessionState;
import zenratia.client.PostProcessingState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.DepthOfField;
import zenratia.client.view.PickState;
import zenratia.client.view.WorldHit;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(DetailViewState.class);

    private GameSession session;
    private float originalFov;
    private int originalThirdPersonDistance;
    /**
     * The same effect object is handed to PostProcessingState on enable and withdrawn by passing
     * null on disable.
     */
    private DepthOfField dof = new DepthOfField(1f, 5.0f, 3.0f, 0.1f);
    
    private AvatarState avatar;
    private PickState pick;
    
     
    public DetailViewState() {
        // Starts disabled, so no picking and no camera changes happen until something enables it.
        setEnabled(false);
    }

    @Override
    protected void initialize(Application app) {
        this.pick = getState(PickState.class, true);
        GameSessionState sessionState = getState(GameSessionState.class, true);
        this.session = sessionState.getGameSession();
        this.avatar = getState(AvatarState.class, true);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        log.info("enabled");
        // Adjust the FOV temporarily
        this.originalFov = getState(CameraState.class, true).getFieldOfView();
        getState(CameraState.class, true).setFieldOfView(50);
        getState(PostProcessingState.class).setDepthOfField(dof);
        
        this.originalThirdPersonDistance = getState(AvatarState.class).getThirdPersonDistance();
        avatar.setThirdPersonDistance(0);
    }

    @Override
    protected void onDisable() {
        log.info("disabled");
        getState(CameraState.class, true).setFieldOfView(originalFov);
        getState(PostProcessingState.class).setDepthOfField(null);
        
        avatar.setThirdPersonDistance(originalThirdPersonDistance);
    }

    float timer = 0;
    
    @Override
    public void update( float tpf ) {

        // Accumulates frame time so the pick runs at most about ten times per second instead of
        // every frame.
        timer += tpf;
        if (timer < 0.1f) {
            return;
        }
 
        // Reset to zero rather than reduced by 0.1, so any time past the threshold is dropped.
        timer = 0;
       
        Vector2f cursor = getApplication().getInputManager().getCursorPosition();
        Camera cam = getApplication().getCamera();
        log.info("cursor:" + cursor);
        
        Vector2f adjustedCursor = new Vector2f(cursor.x,cursor.y);

        // Projecting the cursor at depth 0 and 1 gives the points where it meets the near and far
        // planes, and their difference is the view ray.
        Vector3f clickFar = cam.getWorldCoordinates(adjustedCursor, 1.0f );
        Vector3f clickNear = cam.getWorldCoordinates(adjustedCursor, 0.0f );

        Vector3f clickDir = clickFar.subtract(clickNear).normalizeLocal();          
        
        // A zero-length difference cannot be normalized to length one, so such frames only log a
        // warning and send nothing.
        if( clickDir.isUnitVector() ) {

            // The pick origin is the near-plane point relative to the camera location, not a world
            // position.
            Vec3d offset = new Vec3d(clickNear).subtract(new Vec3d(cam.getLocation()));
            WorldHit hit = pick.pickWorld(offset, new Vec3d(clickDir), 10);
    
            log.info("hit object:" + hit.object + " hit block:" + hit.block);
            
            session.runAction(avatar.getAvatarId(), "detailTest", hit.block, hit.object);        
        } else {
            log.warn("Non-unit view vector:" + clickDir);
        }    
    }    
}
