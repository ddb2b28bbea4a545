/*
 * Selects a numbered variation on a character rig from a part of the shape name. The setters
 * record the rig and the chosen part and raise needsApply. apply() parses the part's name as the
 * index, defaulting to 0, and calls setVariation on the rig. It does this only once a rig is set
 * that has the target variation.
 */
package zenratia.client.character;

import com.jme3.scene.Spatial;
import com.simsilica.crig.CharacterRig;

import java.util.Objects;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A decorator that looks for a variation on the shape type and
 *  applies that to the rig.
 *
 */
public class VariationDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(VariationDecorator.class);
    
    private String type;
    /**
     * Name of the rig variation that apply() sets.
     */
    private String target;
    private CharacterRig rig;
    private ShapeName mainName;
    private ShapeName variationName;
    private volatile boolean needsApply;
 
    public VariationDecorator( String type, String target ) {
        this.type = type;
        this.target = target;
    }
    
    @Override
    public void setRig( CharacterRig rig ) {
        if( this.rig == rig ) {
            return;
        }
        this.rig = rig;
        
        // Need decoration
        this.needsApply = true;
    }
    
    @Override
    public void setSpatial( Spatial spatial ) {
    }

    @Override
    public void setShapeName( ShapeName name ) {
        this.mainName = name;
        setVariationName(find(type, name));
    }

    protected void setVariationName( ShapeName variationName ) {
        if( Objects.equals( this.variationName, variationName ) ) {
            return;
        }
        this.variationName = variationName;        
        this.needsApply = true;
    }
    
    @Override
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }
        // No part of this type means index 0; otherwise the part's name must be a decimal integer
        // or parseInt throws.
        int index = 0;
        if( variationName != null ) {
            index = Integer.parseInt(variationName.getName());
        }
        // Nothing to apply until a rig has been set
        if( rig == null ) {
            return false;
        }
        // If the rig lacks the variation, index 0 is skipped silently and any other index is
        // warned about; needsApply stays set in both cases, so the check and the warning repeat on
        // later calls.
        if( !rig.hasVariation(target) ) {
            if( index == 0 ) {
                return false;
            }
            log.warn("Missing variation type:" + target + " to:" + index + " on:" + rig 
                     + " mainName:" + mainName);
            return false;
        }
        if( rig != null ) {
            if( log.isTraceEnabled() ) { 
                log.trace("setting rig varation for:" + target + " to:" + index + " on:" + rig 
                     + " mainName:" + mainName);
            }
            // needsApply is cleared only after the variation has been set on the rig.
            rig.setVariation(target, index);
        }
        this.needsApply = false;
        return true;
    }

    /**
     * Returns the name itself if its type matches, else the first matching add-on, else null; name
     * must not be null.
     */
    protected ShapeName find( String type, ShapeName name ) {
        if( type.equals(name.getType()) ) {
            return name;
        }
        for( ShapeName sub : name.getAddOns() ) {
            if( type.equals(sub.getType()) ) {
                return sub;
            }
        }
        return null;
    }    
}
