package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.math.ColorRGBA;

/**
 *  A kind of fabric (or skin): its diffuse and specular textures.
 *  A fabric without a texture for a layer is plain white (diffuse) or
 *  black (specular) there.
 */
public class FabricType {

    private final String id;
    private final String name;
    /**
     * The defaults are plain colors that need no loading, so a fabric without images works even
     * without initialize().
     */
    private FabricTexture diffuse = new FabricTexture(ColorRGBA.White);
    private FabricTexture specular = new FabricTexture(ColorRGBA.Black);

    public FabricType( String id, String name ) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns this so that calls can be chained when building a fabric.
     */
    public FabricType diffuse( FabricTexture diffuse ) {
        this.diffuse = diffuse;
        return this;
    }

    public FabricType specular( FabricTexture specular ) {
        this.specular = specular;
        return this;
    }

    /**
     *  Loads the fabric's images.
     */
    public void initialize( AssetManager assets ) {
        // Must run before ClothingPainter.repaint(). Otherwise image layers paint as their plain
        // color and the default texture size is used.
        diffuse.initialize(assets);
        specular.initialize(assets);
    }

    public FabricTexture getDiffuse() {
        return diffuse;
    }

    public FabricTexture getSpecular() {
        return specular;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", name=" + name
                + ", diffuse=" + diffuse + ", specular=" + specular + "]";
    }
}
