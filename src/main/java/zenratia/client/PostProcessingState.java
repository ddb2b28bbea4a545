/*
 * Builds one FilterPostProcessor in initialize with a fixed chain of filters and attaches it to
 * the main viewport only while this state is enabled. Filters run in the order they are added,
 * from drop shadows first to the hand-drawn effect last. Only shadows and bloom start enabled; the
 * rest stay off until setWaterLevel, setDepthOfField or a caller using the getters turns them on.
 * Because the processor and filters are created once, their settings survive disable and enable.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;
import com.jme3.post.FilterPostProcessor;
import com.jme3.post.filters.BloomFilter;
import com.jme3.post.filters.ColorOverlayFilter;
import com.jme3.post.filters.DepthOfFieldFilter;
import com.jme3.post.filters.RadialBlurFilter;
import com.jme3.system.AppSettings;
import com.simsilica.fx.shadow.DropShadowFilter;

import zenratia.client.post.ClippedDepthOfFieldFilter;
import zenratia.client.post.UnderwaterFilter;
import zenratia.client.view.DepthOfField;
import zenratia.post.HandDrawnFilter;
import zenratia.post.PortalBlindnessFilter;

/**
 *  Sets up the post-processing filter for the game.
 *
 */
public class PostProcessingState extends BaseAppState {

    /**
     * Created once in initialize and only added to or removed from the viewport afterwards, so
     * filter state persists across enable cycles.
     */
    private FilterPostProcessor fpp;
    private BloomFilter bloom;
    private DropShadowFilter shadows;
    private DepthOfFieldFilter depthOfField;
    private RadialBlurFilter radialBlur;
    private ColorOverlayFilter colorOverlay;
    private UnderwaterFilter underwater;
    private ClippedDepthOfFieldFilter clippedBlur;
    private PortalBlindnessFilter portalBlindness;
    private HandDrawnFilter handDrawn;
    
    /**
     * These getters return null until initialize has run.
     */
    public DropShadowFilter getDropShadows() {
        return shadows;
    }
 
    public DepthOfFieldFilter getDepthOfFieldFilter() {
        return depthOfField;
    }  
 
    public BloomFilter getBloomFilter() {
        return bloom;
    }
 
    public RadialBlurFilter getRadialBlurFilter() {
        return radialBlur;
    }
    
    public ColorOverlayFilter getColorOverlayFilter() {
        return colorOverlay;
    }

    public UnderwaterFilter getUnderwaterFilter() {
        return underwater;
    }

    public ClippedDepthOfFieldFilter getClippedBlurFilter() {
        return clippedBlur;
    }

    public PortalBlindnessFilter getPortalBlindness() {
        return portalBlindness;
    }

    public HandDrawnFilter getHandDrawnFilter() {
        return handDrawn;
    }

    /**
     * Enables the underwater filter and the clipped blur together at one height; for 12.5 both get
     * 12.5f, and any value of zero or below turns both off without changing their stored level.
     */
    public void setWaterLevel( double waterLevel ) {
        if( waterLevel <= 0 ) {
            underwater.setEnabled(false);
            clippedBlur.setEnabled(false);
        } else {
            underwater.setEnabled(true);
            clippedBlur.setEnabled(true);
            underwater.setWaterLevel((float)waterLevel);
            clippedBlur.setYClip((float)waterLevel);
        }
    }

    /**
     * A null argument turns the plain depth-of-field blur off; otherwise the settings are copied
     * into the filter before it is enabled.
     */
    public void setDepthOfField( DepthOfField dof ) {
        if( dof == null ) {
            depthOfField.setEnabled(false);
        } else {
            dof.apply(depthOfField);
            depthOfField.setEnabled(true);
        }
    }

    @Override
    protected void initialize(Application app) {
        AssetManager assets = app.getAssetManager();
        
        fpp = new FilterPostProcessor( assets );
 
        AppSettings appSettings = app.getContext().getSettings();
        // Zero means the context has no multisampling, so the processor keeps its default;
        // otherwise it matches the window's sample count.
        if( appSettings.getSamples() != 0 ) {
            fpp.setNumSamples( appSettings.getSamples() );
        }
 
        // Added first, so shadows are drawn before bloom and every later effect.
        shadows = new DropShadowFilter();
        shadows.setEnabled(true);
        fpp.addFilter( shadows );
 
        bloom = new BloomFilter();
        bloom.setEnabled(true);
        // A downsampling factor of 4 makes the bloom pass work on a quarter-resolution image.
        bloom.setDownSamplingFactor(4);
        bloom.setBlurScale(1.0f);
        bloom.setExposurePower(10);
        bloom.setExposureCutOff( 0.2f );
        bloom.setBloomIntensity( 0.3f );
        fpp.addFilter( bloom );
        
        // Light blue tint, off by default and only reachable through getColorOverlayFilter.
        colorOverlay = new ColorOverlayFilter(new ColorRGBA(0.5f,0.7f,1,1));
        colorOverlay.setEnabled( false );
        fpp.addFilter( colorOverlay );
        
        underwater = new UnderwaterFilter();
        underwater.setEnabled(false);
        fpp.addFilter(underwater);

        // Shares the focus settings of the depth-of-field filter below, but is only switched on
        // through setWaterLevel.
        clippedBlur = new ClippedDepthOfFieldFilter();
        clippedBlur.setEnabled(false);
        clippedBlur.setFocusDistance(1f);
        clippedBlur.setFocusRange(15);
        clippedBlur.setBlurScale(2f);
        clippedBlur.setBlurThreshold(0.1f);
        fpp.addFilter( clippedBlur );

        depthOfField = new DepthOfFieldFilter();
        depthOfField.setEnabled(false);
        depthOfField.setFocusDistance(1f);
        depthOfField.setFocusRange(15);
        depthOfField.setBlurScale(2f);
        depthOfField.setBlurThreshold(0.1f);
        fpp.addFilter( depthOfField );

        radialBlur = new RadialBlurFilter();
        radialBlur.setEnabled(false);
        radialBlur.setSampleStrength(1.5f);
        radialBlur.setSampleDistance(0.3f);
        fpp.addFilter( radialBlur );
        
        // Off by default; callers enable it through getPortalBlindness.
        portalBlindness = new PortalBlindnessFilter();
        // This should be 1.0 for fully blinded.  Anything less and you
        // can see the data/chunk you're headed to because it is always
        // overlaid on the background.
        portalBlindness.setFadeMinimum(0.2f);
        portalBlindness.setEnabled(false);
        portalBlindness.getCloudColor().set(0, 1, 1, 1);
        portalBlindness.getBackgroundColor().set(0.2f, 0.1f, 0.3f, 1);
        fpp.addFilter(portalBlindness);

        handDrawn = new HandDrawnFilter();
        handDrawn.setEnabled(false);
        fpp.addFilter(handDrawn);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        // Adding the processor to the main viewport is what makes the whole chain render.
        getApplication().getViewPort().addProcessor(fpp);
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().removeProcessor(fpp);
    }
}
