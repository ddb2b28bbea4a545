package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.audio.Listener;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps the audio listener at the camera while the game session is
 *  running, so positional sounds in the scene are heard from the view.
 */
public class SoundViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundViewState.class);

    private Listener listener;
    private Camera camera;

    public SoundViewState() {
    }

    @Override
    protected void initialize( Application app ) {
        // Taken once at initialize; the camera object is then read every frame.
        this.listener = app.getListener();
        this.camera = app.getCamera();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    /**
     *  Done at render time so the camera has been moved by every state's
     *  update for this frame.
     */
    @Override
    public void render( RenderManager rm ) {
        // Location and rotation are both set so that positional sounds are placed relative to
        // where the view faces.
        listener.setLocation(camera.getLocation());
        listener.setRotation(camera.getRotation());
    }
}
