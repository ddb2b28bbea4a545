package zenratia.fabric;

import com.jme3.asset.AssetManager;
import com.jme3.asset.AssetNotFoundException;
import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.image.ImageRaster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  One layer of a fabric's look: an image, a plain color or an image
 *  tinted with a color.  The image is loaded by initialize().  An image
 *  that cannot be loaded is replaced by the plain color (white if there
 *  is none).
 */
public class FabricTexture {

    static Logger log = LoggerFactory.getLogger(FabricTexture.class);

    private final String imageName;
    private final ColorRGBA color;
    /**
     * The image and raster are set together. A null raster means the plain color is used.
     */
    private Image image;
    private ImageRaster raster;

    public FabricTexture( String imageName ) {
        this(imageName, ColorRGBA.White);
    }

    public FabricTexture( ColorRGBA color ) {
        this(null, color);
    }

    public FabricTexture( String imageName, ColorRGBA color ) {
        this.imageName = imageName;
        // Cloned so the shared ColorRGBA constants, or a caller's color changed later, cannot
        // alter this texture.
        this.color = color.clone();
    }

    /**
     *  Loads the image, if there is one.
     */
    public void initialize( AssetManager assets ) {
        // Does nothing for a plain color or when already loaded, so repeated calls are harmless.
        if( imageName == null || raster != null ) {
            return;
        }
        try {
            image = assets.loadTexture(imageName).getImage();
            raster = ImageRaster.create(image);
        } catch( AssetNotFoundException e ) {
            log.warn("Fabric image not found:" + imageName + " using plain color:" + color);
        }
    }

    /**
     *  Returns the loaded image or null if this texture is a plain color.
     */
    public Image getImage() {
        return image;
    }

    /**
     *  Returns the color at the texture coordinates u, v (0 to 1).
     */
    public ColorRGBA getColor( float u, float v, ColorRGBA store ) {
        // A null store allocates a new color; passing one avoids that per texel.
        if( store == null ) {
            store = new ColorRGBA();
        }
        if( raster == null ) {
            return store.set(color);
        }
        // The clamps keep edge coordinates in range: u = 1.0 would give x = width, so it becomes
        // width - 1, and negative u becomes 0.
        int x = Math.min(raster.getWidth() - 1, Math.max(0, (int)(u * raster.getWidth())));
        int y = Math.min(raster.getHeight() - 1, Math.max(0, (int)(v * raster.getHeight())));
        raster.getPixel(x, y, store);
        // Tints by multiplying each channel, so a white tint leaves the image unchanged.
        return store.set(store.r * color.r, store.g * color.g, store.b * color.b, store.a * color.a);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[image=" + imageName + ", color=" + color + "]";
    }
}
