/*
 * Carries the effect's tuning values from Java into the HandDrawn material and keeps the camera
 * data it needs up to date. Each value lives in a field so it can be set at any time. initFilter
 * copies every field into the newly created material, and each setter writes to its field and also
 * to the material once the material exists. On every frame postQueue sends the inverted
 * view-projection matrix and the camera position, and the filter requests the depth texture that
 * the depth-edge lines need.
 */
package zenratia.post;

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
 *  Gives the scene a hand-drawn look in three layers:
 *  <ul>
 *  <li>sketch lines along color edges (luminance Sobel) and depth edges
 *      (creases and outlines), with a little per-pixel wobble; near and mid
 *      distance lines have their own strength factor and an exposure below
 *      which faint edges are dropped, and lines fade out with distance,</li>
 *  <li>watercolor washes: brightness and saturation are posterized into two
 *      soft-edged levels each and the brightest parts are left as paper,</li>
 *  <li>shading: diagonal hatching in dark areas, crossed in the darkest.</li>
 *  </ul>
 */
public class HandDrawnFilter extends Filter {

    /**
     * Taken from the viewport in initFilter and read on every frame by postQueue, so postQueue
     * relies on initFilter having run first.
     */
    private Camera camera;
    /**
     * Allocated once and overwritten on each frame, so the per-frame update creates no garbage;
     * the inverse maps clip-space positions back to world space.
     */
    private Matrix4f viewProjectionInverse = new Matrix4f();

    /**
     * Default values. Each field matches a material parameter with the same name, first letter in
     * upper case, for example lineStrength and LineStrength.
     */
    private float lineStrength = 1f;
    private float sketchRandomness = 0.3f;
    private float colorEdgeStrength = 0.5f;
    private float depthEdgeStrength = 0.8f;
    private float nearEdgeFactor = 1f;
    private float nearEdgeExposure = 0.1f;
    private float midEdgeFactor = 0.7f;
    private float midEdgeExposure = 0.2f;
    /**
     * Like every tuning value, these reach the shader unchanged; no range check and no ordering
     * between related values is enforced here.
     */
    private float depthFadeExponent = 2f;
    private float depthFadeFactor = 0.8f;
    private float shadingStrength = 0.5f;
    private float crossHatchThreshold = 0.6f;
    private float shadingContrast = 1f;
    private float waterColorStrength = 1f;
    private float saturationThreshold = 0.3f;
    private float saturationMargin = 0.1f;
    private float brightnessThreshold = 0.5f;
    private float brightnessMargin = 0.1f;
    private float brightnessCutoff = 0.95f;

    /**
     * The name passed to super is the one the filter is known by.
     */
    public HandDrawnFilter() {
        super("HandDrawnFilter");
    }

    /**
     * Returning true makes the post processor render the scene depth into a texture and hand it to
     * this filter's material, which the depth-edge lines read.
     */
    @Override
    protected boolean isRequiresDepthTexture() {
        return true;
    }

    /**
     * The post processor calls this with the viewport size before the first frame. It builds the
     * material and loads every stored value into it, so values set before this call are kept.
     */
    @Override
    protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
        this.camera = vp.getCamera();
        material = new Material(assets, "MatDefs/Post/HandDrawn.j3md");
        // The size of one pixel in texture coordinates, which is the step to a neighboring sample;
        // at 1920 by 1080 it is about 0.00052 by 0.00093.
        material.setVector2("PixelSize", new Vector2f(1f / w, 1f / h));
        // These parameter names must match the material definition and the names the setters pass,
        // or a later change would update a different parameter from the one set here.
        material.setFloat("LineStrength", lineStrength);
        material.setFloat("SketchRandomness", sketchRandomness);
        material.setFloat("ColorEdgeStrength", colorEdgeStrength);
        material.setFloat("DepthEdgeStrength", depthEdgeStrength);
        material.setFloat("NearEdgeFactor", nearEdgeFactor);
        material.setFloat("NearEdgeExposure", nearEdgeExposure);
        material.setFloat("MidEdgeFactor", midEdgeFactor);
        material.setFloat("MidEdgeExposure", midEdgeExposure);
        material.setFloat("DepthFadeExponent", depthFadeExponent);
        material.setFloat("DepthFadeFactor", depthFadeFactor);
        material.setFloat("ShadingStrength", shadingStrength);
        material.setFloat("CrossHatchThreshold", crossHatchThreshold);
        material.setFloat("ShadingContrast", shadingContrast);
        material.setFloat("WaterColorStrength", waterColorStrength);
        material.setFloat("SaturationThreshold", saturationThreshold);
        material.setFloat("SaturationMargin", saturationMargin);
        material.setFloat("BrightnessThreshold", brightnessThreshold);
        material.setFloat("BrightnessMargin", brightnessMargin);
        material.setFloat("BrightnessCutoff", brightnessCutoff);
    }

    /**
     * Returns null until initFilter has created the material.
     */
    @Override
    protected Material getMaterial() {
        return material;
    }

    /**
     * Runs on each frame after the scene is queued and before the filter pass, so the matrix and
     * position match the frame being drawn.
     */
    @Override
    protected void postQueue( RenderQueue queue ) {
        // invert writes into the reused matrix instead of returning a new one.
        camera.getViewProjectionMatrix().invert(viewProjectionInverse);
        material.setMatrix4("ViewProjectionInverse", viewProjectionInverse);
        material.setVector3("CameraPosition", camera.getLocation());
    }

    /**
     * Before initFilter the material is null, so only the field changes and initFilter applies the
     * value later.
     */
    private void setParam( String name, float value ) {
        if( material != null ) {
            material.setFloat(name, value);
        }
    }

    /**
     * Each setter takes effect on the next rendered frame once the filter is initialized; the name
     * it passes must be the same as the one used in initFilter.
     */
    public void setLineStrength( float lineStrength ) {
        this.lineStrength = lineStrength;
        setParam("LineStrength", lineStrength);
    }

    /**
     * Reads the field, not the material; the two agree as long as every change goes through the
     * setter.
     */
    public float getLineStrength() {
        return lineStrength;
    }

    public void setSketchRandomness( float sketchRandomness ) {
        this.sketchRandomness = sketchRandomness;
        setParam("SketchRandomness", sketchRandomness);
    }

    public float getSketchRandomness() {
        return sketchRandomness;
    }

    public void setColorEdgeStrength( float colorEdgeStrength ) {
        this.colorEdgeStrength = colorEdgeStrength;
        setParam("ColorEdgeStrength", colorEdgeStrength);
    }

    public float getColorEdgeStrength() {
        return colorEdgeStrength;
    }

    /**
     * Depth edges are found in the depth texture that isRequiresDepthTexture asks for.
     */
    public void setDepthEdgeStrength( float depthEdgeStrength ) {
        this.depthEdgeStrength = depthEdgeStrength;
        setParam("DepthEdgeStrength", depthEdgeStrength);
    }

    public float getDepthEdgeStrength() {
        return depthEdgeStrength;
    }

    public void setNearEdgeFactor( float nearEdgeFactor ) {
        this.nearEdgeFactor = nearEdgeFactor;
        setParam("NearEdgeFactor", nearEdgeFactor);
    }

    public float getNearEdgeFactor() {
        return nearEdgeFactor;
    }

    public void setNearEdgeExposure( float nearEdgeExposure ) {
        this.nearEdgeExposure = nearEdgeExposure;
        setParam("NearEdgeExposure", nearEdgeExposure);
    }

    public float getNearEdgeExposure() {
        return nearEdgeExposure;
    }

    public void setMidEdgeFactor( float midEdgeFactor ) {
        this.midEdgeFactor = midEdgeFactor;
        setParam("MidEdgeFactor", midEdgeFactor);
    }

    public float getMidEdgeFactor() {
        return midEdgeFactor;
    }

    public void setMidEdgeExposure( float midEdgeExposure ) {
        this.midEdgeExposure = midEdgeExposure;
        setParam("MidEdgeExposure", midEdgeExposure);
    }

    public float getMidEdgeExposure() {
        return midEdgeExposure;
    }

    /**
     * The exponent and the factor of the distance fade are sent as separate parameters, so either
     * can be changed without the other.
     */
    public void setDepthFadeExponent( float depthFadeExponent ) {
        this.depthFadeExponent = depthFadeExponent;
        setParam("DepthFadeExponent", depthFadeExponent);
    }

    public float getDepthFadeExponent() {
        return depthFadeExponent;
    }

    public void setDepthFadeFactor( float depthFadeFactor ) {
        this.depthFadeFactor = depthFadeFactor;
        setParam("DepthFadeFactor", depthFadeFactor);
    }

    public float getDepthFadeFactor() {
        return depthFadeFactor;
    }

    public void setShadingStrength( float shadingStrength ) {
        this.shadingStrength = shadingStrength;
        setParam("ShadingStrength", shadingStrength);
    }

    public float getShadingStrength() {
        return shadingStrength;
    }

    /**
     * The cross-hatch threshold, shading strength and contrast all tune the hatching layer and are
     * stored in the same way as the line values.
     */
    public void setCrossHatchThreshold( float crossHatchThreshold ) {
        this.crossHatchThreshold = crossHatchThreshold;
        setParam("CrossHatchThreshold", crossHatchThreshold);
    }

    public float getCrossHatchThreshold() {
        return crossHatchThreshold;
    }

    public void setShadingContrast( float shadingContrast ) {
        this.shadingContrast = shadingContrast;
        setParam("ShadingContrast", shadingContrast);
    }

    public float getShadingContrast() {
        return shadingContrast;
    }

    /**
     * The watercolor values go to the material individually, so one threshold or margin can change
     * while the others stay as they were.
     */
    public void setWaterColorStrength( float waterColorStrength ) {
        this.waterColorStrength = waterColorStrength;
        setParam("WaterColorStrength", waterColorStrength);
    }

    public float getWaterColorStrength() {
        return waterColorStrength;
    }

    public void setSaturationThreshold( float saturationThreshold ) {
        this.saturationThreshold = saturationThreshold;
        setParam("SaturationThreshold", saturationThreshold);
    }

    public float getSaturationThreshold() {
        return saturationThreshold;
    }

    public void setSaturationMargin( float saturationMargin ) {
        this.saturationMargin = saturationMargin;
        setParam("SaturationMargin", saturationMargin);
    }

    public float getSaturationMargin() {
        return saturationMargin;
    }

    public void setBrightnessThreshold( float brightnessThreshold ) {
        this.brightnessThreshold = brightnessThreshold;
        setParam("BrightnessThreshold", brightnessThreshold);
    }

    public float getBrightnessThreshold() {
        return brightnessThreshold;
    }

    public void setBrightnessMargin( float brightnessMargin ) {
        this.brightnessMargin = brightnessMargin;
        setParam("BrightnessMargin", brightnessMargin);
    }

    public float getBrightnessMargin() {
        return brightnessMargin;
    }

    /**
     * The last of the tuning values; any new one needs a field, a line in initFilter and a setter
     * that uses the same parameter name.
     */
    public void setBrightnessCutoff( float brightnessCutoff ) {
        this.brightnessCutoff = brightnessCutoff;
        setParam("BrightnessCutoff", brightnessCutoff);
    }

    public float getBrightnessCutoff() {
        return brightnessCutoff;
    }
}
