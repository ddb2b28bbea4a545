package zenratia.post;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector2f;
import com.jme3.post.Filter;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;

/**
 *  Hides the world behind drifting clouds like a thick fog: pixels are
 *  clear up close and fully clouded at the fade distance, but never less
 *  clouded than the fade minimum.  The clouds mix the background color
 *  with the cloud color, and alpha scales the whole effect.  The colors
 *  returned by the getters may be changed in place.
 */
public class PortalBlindnessFilter extends Filter {

    private Camera camera;
    /**
     * Reused every frame: invert() writes the inverse into this matrix rather than making a new
     * one.
     */
    private Matrix4f viewProjectionInverse = new Matrix4f();

    private float fadeDistance;
    private float fadeMinimum;
    /**
     * 1 applies the whole effect.
     */
    private float alpha = 1;
    private float time;
    private ColorRGBA cloudColor = new ColorRGBA(1, 1, 1, 1);
    private ColorRGBA backgroundColor = new ColorRGBA(0.5f, 0.5f, 0.5f, 1);

    public PortalBlindnessFilter() {
        super("PortalBlindnessFilter");
    }

    @Override
    protected boolean isRequiresDepthTexture() {
        return true;
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
        this.camera = vp.getCamera();
        // Values set before the filter is initialized are only stored in the fields, so they are
        // pushed to the new material here.
        material = new Material(assets, "MatDefs/Post/PortalBlindness.j3md");
        // The size of one pixel in texture coordinates; a 1280 x 720 view gives 1/1280 by 1/720.
        material.setVector2("PixelSize", new Vector2f(1f / w, 1f / h));
        material.setFloat("FadeDistance", fadeDistance);
        material.setFloat("FadeMinimum", fadeMinimum);
        material.setFloat("Alpha", alpha);
        material.setFloat("Time", time);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    @Override
    protected void preFrame( float tpf ) {
        // Keeps growing while the filter runs and is sent to the material with each frame.
        time += tpf;
    }

    @Override
    protected void postQueue( RenderQueue queue ) {
        // Recomputed each frame after the scene is queued, so it matches the camera this frame is
        // drawn with.
        camera.getViewProjectionMatrix().invert(viewProjectionInverse);
        material.setMatrix4("ViewProjectionInverse", viewProjectionInverse);
        material.setVector3("CameraPosition", camera.getLocation());
        material.setFloat("Time", time);
        // The colors may have been changed in place
        material.setColor("CloudColor", cloudColor.clone());
        material.setColor("BackgroundColor", backgroundColor.clone());
    }

    public ColorRGBA getCloudColor() {
        return cloudColor;
    }

    public ColorRGBA getBackgroundColor() {
        return backgroundColor;
    }

    public void setFadeDistance( float fadeDistance ) {
        this.fadeDistance = fadeDistance;
        // The material is null until initFilter(), which then applies the stored value.
        if( material != null ) {
            material.setFloat("FadeDistance", fadeDistance);
        }
    }

    public float getFadeDistance() {
        return fadeDistance;
    }

    public void setFadeMinimum( float fadeMinimum ) {
        this.fadeMinimum = fadeMinimum;
        if( material != null ) {
            material.setFloat("FadeMinimum", fadeMinimum);
        }
    }

    public float getFadeMinimum() {
        return fadeMinimum;
    }

    public void setAlpha( float alpha ) {
        this.alpha = alpha;
        if( material != null ) {
            material.setFloat("Alpha", alpha);
        }
    }

    public float getAlpha() {
        return alpha;
    }
}
