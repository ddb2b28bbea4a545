/*
 * Holds four depth of field settings as public floats and copies them to a jME DepthOfFieldFilter
 * with apply, or back from one with extract.
 */
package zenratia.client.view;

import com.jme3.post.filters.DepthOfFieldFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the depth of field settings, works like the other holders as well.
 *
 */
public class DepthOfField {

    static Logger log = LoggerFactory.getLogger(DepthOfField.class);

    public float focusDistance = 1.0f;
    public float focusRange = 15.0f;
    public float blurScale = 2.0f;
    public float blurThreshold = 0.1f;

    public DepthOfField() {}

    public DepthOfField( float focusDistance, float focusRange, float blurScale, float blurThreshold ) {
        this.focusDistance = focusDistance;
        this.focusRange = focusRange;
        this.blurScale = blurScale;
        this.blurThreshold = blurThreshold;
    }
    
    /**
     * Every call sets all four values, with no check for changes.
     */
    public void apply( DepthOfFieldFilter dof ) {
        dof.setFocusDistance(focusDistance);        
        dof.setFocusRange(focusRange);
        dof.setBlurScale(blurScale);
        dof.setBlurThreshold(blurThreshold);
    }

    /**
     * Overwrites this holder with the filter's current values, the reverse of apply.
     */
    public void extract( DepthOfFieldFilter dof ) {
        focusDistance = dof.getFocusDistance();
        focusRange = dof.getFocusRange();
        blurScale = dof.getBlurScale();
        blurThreshold = dof.getBlurThreshold();
    }
}
