/*
 * Sets the Diffuse and Ambient color of materials with a given name from a hex color part of the
 * shape name. setSpatial collects the matching materials under the spatial. setShapeName picks out
 * the part of this decorator's type. apply() parses the part's hex value and writes the color to
 * each collected material.
 */
package zenratia.client.character;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles the setting of simple material colors.
 *
 */
public class ColorDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(ColorDecorator.class);
    
    private String type;
    /**
     * Material name compared exactly against each geometry's material name.
     */
    private String targetMaterial;
    private Spatial spatial;
    private List<Material> affectedMaterials = new ArrayList<>();
    private ShapeName colorName;
    
    private volatile boolean needsApply;

    public ColorDecorator( String type, String targetMaterial ) {    
        this.type = type;
        this.targetMaterial = targetMaterial;
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        if( this.spatial == spatial ) {
            return;
        }
        this.spatial = spatial;
        this.affectedMaterials.clear();
        
        // Locate the affected geometries       
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {            
                Material mat = geom.getMaterial();
                mat.getMaterialDef().getAssetName();
                String matName = mat.getName();
                // Geometries whose material has any other name, or no name, are skipped.
                if( !targetMaterial.equals(matName) ) {
                    return;
                }
            
                affectedMaterials.add(mat);                 
            }
        });
        
        // A new spatial always needs decorating, even if the
        // other values end up being the same.
        this.needsApply = true;        
    }
    
    @Override
    public void setShapeName( ShapeName name ) {
        // When the name has no part of this type, colorName becomes null and apply() leaves the
        // materials as they are.
        setColorName(find(type, name)); 
    }
    
    protected void setColorName( ShapeName colorName ) {
        if( Objects.equals(this.colorName, colorName) ) {
            return;
        }
        this.colorName = colorName;
        needsApply = true;
    }

    @Override
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }
        // needsApply stays set here, so colors written earlier stay on the materials and later
        // calls repeat this check.
        if( colorName == null ) {
            return false;
        }
    
        // E.g. "804020" parses to 0x00804020 and, with alpha forced, becomes 0xff804020.
        int colorArgb = (int)Long.parseUnsignedLong(colorName.getName(), 16); 
        colorArgb |= 0xff000000;  // force full alpha                
        ColorRGBA color = new ColorRGBA().fromIntARGB(colorArgb);
        
        for( Material mat : affectedMaterials ) {
            // Diffuse and Ambient both get the same opaque color.
            mat.setColor("Diffuse", color);
            mat.setColor("Ambient", color);
        }
        
        needsApply = false;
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
