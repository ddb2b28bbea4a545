/*
 * Holds the five bloom settings as plain floats and moves them between this holder and a jME
 * BloomFilter, with apply writing them into the filter and extract reading them back. It also
 * supports value arithmetic so settings can be blended. Every arithmetic method works on a clone
 * and returns it, leaving the receiver untouched.
 */
package zenratia.client.view;

import com.google.common.base.MoreObjects;
import com.jme3.post.filters.BloomFilter;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Settings holder for bloom.  Maps directly to the
 *  BloomFilter settings.
 *
 */
public class Bloom implements Cloneable {

    static Logger log = LoggerFactory.getLogger(Bloom.class);

    public float blurScale = 1.5f;
    public float exposurePower = 5.0f;
    public float exposureCutOff = 0.0f;
    public float bloomIntensity = 2.0f;
    public float downSamplingFactor = 1.0f;

    public Bloom() {}

    public Bloom( float blurScale, float exposurePower, float exposureCutOff, float bloomIntensity, float downSamplingFactor ) {
        this.blurScale = blurScale;
        this.exposurePower = exposurePower;
        this.exposureCutOff = exposureCutOff;
        this.bloomIntensity = bloomIntensity;
        this.downSamplingFactor = downSamplingFactor;
    }

    /**
     * Copies each field into this existing instance, so code already holding this object sees the
     * new values; a null argument throws NullPointerException.
     */
    public void set( Bloom bloom ) {
        this.blurScale = bloom.blurScale;
        this.exposurePower = bloom.exposurePower;
        this.exposureCutOff = bloom.exposureCutOff;
        this.bloomIntensity = bloom.bloomIntensity;
        this.downSamplingFactor = bloom.downSamplingFactor;
    }
    
    @Override
    public Bloom clone() {
        try {
            // The class implements Cloneable and every field is a primitive, so this copy is
            // complete and the catch is not expected to run; it only turns the checked exception
            // into an unchecked one.
            return (Bloom)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException( "checked exceptions can be silly" );
        }
    }

    public void apply( BloomFilter bloom ) {
        bloom.setBlurScale(blurScale);
        bloom.setExposurePower(exposurePower);
        bloom.setExposureCutOff(exposureCutOff);
        bloom.setBloomIntensity(bloomIntensity);
        
        // The downsampling factor is set only when it differs from the filter's by more than
        // 0.001, so an unchanged factor is neither set again nor logged on each apply; for
        // example, a filter at 1.0 and a setting of 1.0005 give a difference of 0.0005, and the
        // filter keeps 1.0.
        if( Math.abs(bloom.getDownSamplingFactor()-downSamplingFactor) > 0.001 ) {
            log.info("Changing downsampling factor to:" + downSamplingFactor);
            bloom.setDownSamplingFactor(downSamplingFactor);
        }
        
    }
        
    /**
     * Overwrites all five of this holder's values with the filter's current settings, the reverse
     * of apply.
     */
    public void extract( BloomFilter bloom ) {
        blurScale = bloom.getBlurScale();
        exposurePower = bloom.getExposurePower();
        exposureCutOff = bloom.getExposureCutOff();
        bloomIntensity = bloom.getBloomIntensity();
        downSamplingFactor = bloom.getDownSamplingFactor();
    }

    /**
     * Combined with minus and multiply this allows blending, for example
     * a.plus(b.minus(a).multiply(0.5)) with blurScale 1.5 in a and 3.5 in b gives 1.5 + 2.0 * 0.5
     * = 2.5.
     */
    public Bloom plus( Bloom o ) {
        Bloom result = clone();
        result.blurScale += o.blurScale;
        result.exposurePower += o.exposurePower;
        result.exposureCutOff += o.exposureCutOff;
        result.bloomIntensity += o.bloomIntensity;
        result.downSamplingFactor += o.downSamplingFactor;
        return result;
    } 

    public Bloom minus( Bloom o ) {
        Bloom result = clone();
        result.blurScale -= o.blurScale;
        result.exposurePower -= o.exposurePower;
        result.exposureCutOff -= o.exposureCutOff;
        result.bloomIntensity -= o.bloomIntensity;
        result.downSamplingFactor -= o.downSamplingFactor;
        return result;
    } 

    public Bloom multiply( double scale ) {
        Bloom result = clone();
        // The scale is narrowed to float once, so digits beyond float precision are lost before it
        // touches any field.
        float f = (float)scale;
        result.blurScale *= f;
        result.exposurePower *= f;
        result.exposureCutOff *= f;
        result.bloomIntensity *= f;
        result.downSamplingFactor *= f;
        return result;
    }

    /**
     * Division follows float rules, so a scale of zero yields infinities or NaN rather than an
     * exception.
     */
    public Bloom div( double scale ) {
        Bloom result = clone();
        float f = (float)scale;
        result.blurScale /= f;
        result.exposurePower /= f;
        result.exposureCutOff /= f;
        result.bloomIntensity /= f;
        result.downSamplingFactor /= f;
        return result;
    }

    public int hashCode() {
        return Objects.hash( blurScale, exposurePower, exposureCutOff, bloomIntensity, downSamplingFactor );
    }
    
    public boolean equals( Object o ) {
        if( o == this ) 
            return true;
        // Comparing exact classes means a subclass instance never equals a plain Bloom, even when
        // every value matches.
        if( o == null || o.getClass() != getClass() )
            return false;
            
        Bloom other = (Bloom)o;
        if( other.blurScale != blurScale ) return false;
        if( other.exposurePower != exposurePower ) return false;
        if( other.exposureCutOff != exposureCutOff ) return false;
        if( other.bloomIntensity != bloomIntensity ) return false;
        if( other.downSamplingFactor != downSamplingFactor ) return false;
        return true;               
    }
    
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("blurScale", blurScale)
                .add("exposurePower", exposurePower)
                .add("exposureCutOff", exposureCutOff)
                .add("bloomIntensity", bloomIntensity)
                .add("downSamplingFactor", downSamplingFactor)
                .toString();
    }   

}
