/*
 * A post-processing filter that asks for the scene depth texture and feeds the ClippedDepthOfField
 * material. initFilter builds the material and copies every setting into it, and postQueue pushes
 * the camera's inverse view-projection matrix and position each frame. Each setter stores its
 * value in a field and, once the material exists, writes it to the material too. Settings made
 * before the filter is initialized are kept and applied in initFilter.
 */
package zenratia.client.post;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector2f;
import com.jme3.post.Filter;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;

/**
 *  A depth of field blur that only applies to what lies below a clip
 *  height, such as the part of the scene under the water level.  Pixels
 *  farther than the focus range from the focus distance are fully blurred;
 *  pixels whose unfocus is below the blur threshold stay sharp.
 */
public class ClippedDepthOfFieldFilter extends Filter {

    private Camera camera;
    /**
     * Reused as the target of invert every frame, so postQueue allocates no new matrix.
     */
    private Matrix4f viewProjectionInverse = new Matrix4f();

    private float focusDistance = 50;
    private float focusRange = 10;
    private float blurScale = 1;
    private float blurThreshold = 0.2f;
    /**
     * Stays 0 until setYClip is called, and is copied into the material in initFilter.
     */
    private float yClip;

    public ClippedDepthOfFieldFilter() {
        super("ClippedDepthOfFieldFilter");
    }

    @Override
    protected boolean isRequiresDepthTexture() {
        // True makes the filter framework render a depth texture and pass it to this filter's
        // material.
        return true;
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
        // Kept so postQueue can read the camera every frame; postQueue depends on initFilter
        // having run first.
        this.camera = vp.getCamera();
        material = new Material(assets, "MatDefs/Post/ClippedDepthOfField.j3md");
        // One pixel in screen texture units, for example 1/1920 by 1/1080 for a 1920 by 1080 view.
        material.setVector2("PixelSize", new Vector2f(1f / w, 1f / h));
        material.setFloat("FocusDistance", focusDistance);
        material.setFloat("FocusRange", focusRange);
        material.setFloat("BlurScale", blurScale);
        material.setFloat("BlurThreshold", blurThreshold);
        material.setFloat("YClip", yClip);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    @Override
    protected void postQueue( RenderQueue queue ) {
        // Recomputed each frame because the camera moves; the inverse maps screen position and
        // depth back to world space.
        camera.getViewProjectionMatrix().invert(viewProjectionInverse);
        material.setMatrix4("ViewProjectionInverse", viewProjectionInverse);
        material.setVector3("CameraPosition", camera.getLocation());
    }

    public void setFocusDistance( float focusDistance ) {
        this.focusDistance = focusDistance;
        // material is null until initFilter runs, so an earlier call only stores the value.
        if( material != null ) {
            material.setFloat("FocusDistance", focusDistance);
        }
    }


    public void setFocusRange( float focusRange ) {
        this.focusRange = focusRange;
        if( material != null ) {
            material.setFloat("FocusRange", focusRange);
        }
    }


    public void setBlurScale( float blurScale ) {
        this.blurScale = blurScale;
        if( material != null ) {
            material.setFloat("BlurScale", blurScale);
        }
    }


    public void setBlurThreshold( float blurThreshold ) {
        this.blurThreshold = blurThreshold;
        if( material != null ) {
            material.setFloat("BlurThreshold", blurThreshold);
        }
    }


    public void setYClip( float yClip ) {
        this.yClip = yClip;
        if( material != null ) {
            material.setFloat("YClip", yClip);
        }
    }
}
