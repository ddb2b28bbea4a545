/*
 * A post-processing filter that asks for the scene depth texture and feeds the Underwater
 * material. initFilter builds the material and copies the water level, color, distances, blur
 * scale and the three debug switches into it. postQueue then sends the camera's inverse
 * view-projection matrix and position every frame. Each setter stores its value and also updates
 * the material once it exists, so values set before initialization take effect when the filter
 * starts. The getters only read the stored fields.
 */
package zenratia.client.post;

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
 *  Makes what is seen through water look underwater: the part of each view
 *  ray that runs below the water level blurs the pixel and tints it toward
 *  the water color, and points deeper below the surface are darker.
 */
public class UnderwaterFilter extends Filter {

    /**
     * Taken from the view port in initFilter and read in every postQueue.
     */
    private Camera camera;
    /**
     * Reused every frame as the target of invert, so no new matrix is created per frame.
     */
    private Matrix4f viewProjectionInverse = new Matrix4f();

    /**
     * Defaults to 0 until setWaterLevel is called.
     */
    private float waterLevel;
    /**
     * A dark blue-green that is fully opaque; no setter changes it, so initFilter always sends
     * this value.
     */
    private ColorRGBA waterColor = new ColorRGBA(0.05f, 0.25f, 0.35f, 1);
    private float blurDistance = 64;
    private float blurScale = 1;
    private float attenuationDistance = 48;
    /**
     * The three debug switches start off and are sent to the material as booleans.
     */
    private boolean debugUnfocus;
    private boolean debugBrightness;
    private boolean debugAttenuation;

    public UnderwaterFilter() {
        super("UnderwaterFilter");
    }

    @Override
    protected boolean isRequiresDepthTexture() {
        // True makes the filter framework supply the scene depth texture to this material.
        return true;
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
        this.camera = vp.getCamera();
        material = new Material(assets, "MatDefs/Post/Underwater.j3md");
        // One pixel in screen texture units, for example 1/1280 by 1/720 for a 1280 by 720 view.
        material.setVector2("PixelSize", new Vector2f(1f / w, 1f / h));
        material.setFloat("WaterLevel", waterLevel);
        material.setColor("WaterColor", waterColor);
        material.setFloat("BlurDistance", blurDistance);
        material.setFloat("BlurScale", blurScale);
        material.setFloat("AttenuationDistance", attenuationDistance);
        material.setBoolean("DebugUnfocus", debugUnfocus);
        material.setBoolean("DebugBrightness", debugBrightness);
        material.setBoolean("DebugAttenuation", debugAttenuation);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    @Override
    protected void postQueue( RenderQueue queue ) {
        // The inverse is rebuilt each frame because the camera moves, and together with the
        // position it lets screen depth be mapped back to world space.
        camera.getViewProjectionMatrix().invert(viewProjectionInverse);
        material.setMatrix4("ViewProjectionInverse", viewProjectionInverse);
        material.setVector3("CameraPosition", camera.getLocation());
    }

    public void setWaterLevel( float waterLevel ) {
        this.waterLevel = waterLevel;
        // Before initFilter, material is null and only the field changes.
        if( material != null ) {
            material.setFloat("WaterLevel", waterLevel);
        }
    }

    public void setBlurDistance( float blurDistance ) {
        this.blurDistance = blurDistance;
        if( material != null ) {
            material.setFloat("BlurDistance", blurDistance);
        }
    }

    /**
     * Returns the stored field, which matches the material once the filter is initialized.
     */
    public float getBlurDistance() {
        return blurDistance;
    }

    public void setBlurScale( float blurScale ) {
        this.blurScale = blurScale;
        if( material != null ) {
            material.setFloat("BlurScale", blurScale);
        }
    }

    public float getBlurScale() {
        return blurScale;
    }

    public void setAttenuationDistance( float attenuationDistance ) {
        this.attenuationDistance = attenuationDistance;
        if( material != null ) {
            material.setFloat("AttenuationDistance", attenuationDistance);
        }
    }

    public float getAttenuationDistance() {
        return attenuationDistance;
    }

    public void setDebugUnfocus( boolean debugUnfocus ) {
        this.debugUnfocus = debugUnfocus;
        if( material != null ) {
            material.setBoolean("DebugUnfocus", debugUnfocus);
        }
    }

    public boolean getDebugUnfocus() {
        return debugUnfocus;
    }

    public void setDebugBrightness( boolean debugBrightness ) {
        this.debugBrightness = debugBrightness;
        if( material != null ) {
            material.setBoolean("DebugBrightness", debugBrightness);
        }
    }

    public boolean getDebugBrightness() {
        return debugBrightness;
    }

    public void setDebugAttenuation( boolean debugAttenuation ) {
        this.debugAttenuation = debugAttenuation;
        if( material != null ) {
            material.setBoolean("DebugAttenuation", debugAttenuation);
        }
    }

    public boolean getDebugAttenuation() {
        return debugAttenuation;
    }
}
