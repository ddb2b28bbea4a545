/*
 * Paints clothing over a skin base into textures and puts them on a character's "SkinGrid"
 * materials. setSpatial collects those materials. setShapeName takes a model path from the shape
 * name. It then reads the "sc" skin color and "fab" fabric parts. The fabric part is used to load
 * a CellArray from cellStorage, and the base fabric is built from the color and path. apply()
 * waits until cells exist, then repaints with a ClothingPainter and sets the resulting textures
 * and material colors on every collected material.
 */
package zenratia.client.character;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import zenratia.fabric.ClothingPainter;
import zenratia.fabric.FabricTexture;
import zenratia.fabric.FabricType;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles the setting of clothing and currently skin on characters.
 *
 */
public class ClothingDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(ClothingDecorator.class);
    
    private AssetManager assets;
    private Function<CellArrayId, CellArray> cellStorage;
    private Spatial spatial;
    /**
     * Materials named exactly "SkinGrid" found under the current spatial; these are the only ones
     * apply() changes.
     */
    private List<Material> affectedMaterials = new ArrayList<>();
    private ShapeName name;    
    private String modelPath;
    private ShapeName colorName;
    /**
     * Base fabric the painter draws the cells over, rebuilt by setColorName.
     */
    private FabricType clearBase;
    private ShapeName fabName;
    /**
     * Null until a fabric has been set; apply() does nothing while it is null.
     */
    private CellArray cells;
    
    private volatile boolean needsApply;

    public ClothingDecorator( AssetManager assets, Function<CellArrayId, CellArray> cellStorage ) {
        this.assets = assets;
        this.cellStorage = cellStorage;
    }

    @Override
    public void setSpatial( Spatial spatial ) {
        // The spatial must not be null, since it is traversed right away; the old material list is
        // cleared so materials of a previous spatial are no longer painted.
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
                if( log.isTraceEnabled() ) {
                    log.trace("geom:" + geom + "  material:" + mat);
                }
                mat.getMaterialDef().getAssetName();
                String matName = mat.getName();
                // The match is on the exact material name, case-sensitive.
                if( !"SkinGrid".equals(matName) ) {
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
        if( Objects.equals(this.name, name) ) {
            return;
        }
        this.name = name;
        
        // we need to get the model path.. which is
        // name.name minus the last path element
        String modelPath = name.getName();
        // E.g. "models/body/Main" gives "models/body"; a name with no slash is used whole.
        int split = modelPath.lastIndexOf("/");
        if( split >= 0 ) {
            modelPath = modelPath.substring(0, split);
        }
        
        // Only do something if we have a fabric name
        ShapeName fabName = find("fab", name);
        if( fabName != null ) {
            // The color is set before the fabric so clearBase is built by the time cells are
            // loaded and apply() paints with both.
            setColorName(find("sc", name), modelPath);
            
            setFabName(fabName);
        }
    }
    
    /**
     * Builds a base fabric from the model's BaseSkin.png, tinted by the skin color when one is
     * given and left untinted otherwise; the specular value is the same small grey either way.
     */
    protected void setColorName( ShapeName colorName, String modelPath ) {
        if( Objects.equals(this.colorName, colorName) 
            && Objects.equals(this.modelPath, modelPath) ) {
            return;
        }
        this.colorName = colorName;
        
        if( log.isTraceEnabled() ) {
            log.trace("************ shape path:" + modelPath);
        }
        if( colorName != null ) {
            // The hex is parsed as unsigned and cut to 32 bits, then alpha is forced: "ffcc99"
            // becomes 0x00ffcc99 and then 0xffffcc99, fully opaque.
            int colorArgb = (int)Long.parseUnsignedLong(colorName.getName(), 16); 
            colorArgb |= 0xff000000;  // force full alpha                
            ColorRGBA color = new ColorRGBA().fromIntARGB(colorArgb);
            if( log.isTraceEnabled() ) {
                log.trace("Skin color:" + color);
            }
            clearBase = new FabricType("clear", "clear")
                                       .diffuse(new FabricTexture(modelPath + "/BaseSkin.png", color))
                                       .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        } else {
            clearBase = new FabricType("clear", "clear")
                                       .diffuse(new FabricTexture(modelPath + "/BaseSkin.png"))
                                       .specular(new FabricTexture(new ColorRGBA(0.05f, 0.05f, 0.05f, 0.05f)));
        }
        // Initialized with the asset manager here, before apply() hands it to the painter.
        clearBase.initialize(assets);
        needsApply = true;
    }
    
    protected void setFabName( ShapeName fabName ) {
        // Always load when cells are still null, otherwise
        // short-circuit if nothing actually changed.
        if( cells != null && Objects.equals(this.fabName, fabName) ) {
            return;
        }
        this.fabName = fabName;
        
        if( fabName != null ) {
            // The fabric part's name is the text form of a CellArrayId, and the array is looked up
            // through the storage function given to the constructor.
            CellArrayId id = CellArrayId.fromString(fabName.getName());
            if( log.isTraceEnabled() ) {
                log.trace("loading clothing cell array:" + id);
            }
            this.cells = cellStorage.apply(id);
        } else {
            if( log.isTraceEnabled() ) {
                log.trace("creating naked cells");
            }
            // With no fabric, an empty 32-sized CellArray stands in, so only the base skin is
            // painted.
            this.cells = new CellArray(32);
        }
        needsApply = true;            
    }  

    @Override
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }
        
        // If cells are null then we never have been set
        if( cells == null ) {
            if( log.isTraceEnabled() ) {
                log.trace("cells is null for:" + spatial + " with shape name:" + name);
            }
            // needsApply stays set, so this check repeats on later calls until cells are loaded.
            return false;
        }
    
        if( log.isTraceEnabled() ) {
            log.trace("apply() skinColor:" + colorName + " fab:" + fabName);
        }
        
        // Turn those into a texture
        ClothingPainter painter = new ClothingPainter();
        painter.repaint(cells, clearBase);
        
        // Find all of the materials affected and apply the
        // clothing textures to them.
        for( Material mat : affectedMaterials ) {
            if( log.isTraceEnabled() ) {
                log.trace("Applying clothing to:" + mat);
            }

            // Every collected material gets the same three textures from this one painter.
            mat.setTexture("DiffuseMap", painter.getDiffuseTexture());                         
            mat.setTexture("NormalMap", painter.getNormalTexture());
            mat.setTexture("SpecularMap", painter.getSpecularTexture());
        
            // Material colors are turned on and set to white, so the painted texture colors are
            // the ones that show.
            mat.setBoolean("UseMaterialColors", true);        
            mat.setColor("Diffuse", ColorRGBA.White);
            mat.setColor("Ambient", ColorRGBA.White);
            mat.setColor("Specular", ColorRGBA.White);
            mat.setFloat("Shininess", 2 * 256);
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
