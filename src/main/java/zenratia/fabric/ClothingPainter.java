package zenratia.fabric;

import com.jme3.math.ColorRGBA;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.texture.image.ImageRaster;
import com.jme3.util.BufferUtils;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Paints the textures of a clothed skin.  The clothing is a cell
 *  array laid over the skin texture: its x and y axes span the
 *  texture's u and v, and along z the clothing layers stack up, the
 *  highest non-empty cell being the visible one.  Where a texel is
 *  clothed it gets the color of the cell's block type; elsewhere it
 *  shows the base (skin) fabric.
 */
public class ClothingPainter {

    static Logger log = LoggerFactory.getLogger(ClothingPainter.class);

    /**
     *  The texture size used when the base fabric has no image.
     */
    private static final int DEFAULT_SIZE = 256;

    /**
     * (0.5, 0.5, 1) encodes the unbent tangent-space normal (0, 0, 1).
     */
    private static final ColorRGBA FLAT_NORMAL = new ColorRGBA(0.5f, 0.5f, 1f, 1f);
    private static final ColorRGBA CLOTH_SPECULAR = new ColorRGBA(0.1f, 0.1f, 0.1f, 1f);

    /**
     * All three are null until the first repaint() and replaced by each later one.
     */
    private Texture2D diffuse;
    private Texture2D normal;
    private Texture2D specular;

    public ClothingPainter() {
    }

    /**
     *  Paints new diffuse, normal and specular textures for the
     *  clothing cells over the base fabric.
     */
    public void repaint( CellArray cells, FabricType base ) {
        // The base image is null for a plain-color fabric or one not yet initialized, and then
        // this size is used.
        int width = DEFAULT_SIZE;
        int height = DEFAULT_SIZE;
        Image baseImage = base.getDiffuse().getImage();
        if( baseImage != null ) {
            width = baseImage.getWidth();
            height = baseImage.getHeight();
        }

        // Diffuse holds colors, so it is sRGB. Normal and specular hold data, so they stay linear.
        Image diffuseImage = createImage(width, height, ColorSpace.sRGB);
        Image normalImage = createImage(width, height, ColorSpace.Linear);
        Image specularImage = createImage(width, height, ColorSpace.Linear);
        ImageRaster diffuseOut = ImageRaster.create(diffuseImage);
        ImageRaster normalOut = ImageRaster.create(normalImage);
        ImageRaster specularOut = ImageRaster.create(specularImage);

        // The visible cloth of each cell column
        BlockType[][] cloth = new BlockType[cells.getSizeX()][cells.getSizeY()];
        // Resolving each column once keeps the z scan out of the texel loop. A 256x256 texture
        // over 16x16 cells needs 256 scans instead of 65536.
        for( int cx = 0; cx < cells.getSizeX(); cx++ ) {
            for( int cy = 0; cy < cells.getSizeY(); cy++ ) {
                cloth[cx][cy] = findCloth(cells, cx, cy);
            }
        }

        // Reused as the store for every base lookup to avoid an allocation per texel.
        ColorRGBA color = new ColorRGBA();
        for( int y = 0; y < height; y++ ) {
            // Samples at the texel centre. For y = 0 and height 256, v = 0.5 / 256 ≈ 0.00195.
            float v = (y + 0.5f) / height;
            // The clamp keeps float rounding from reaching sizeY. The cell array needs at least
            // one cell along x and y.
            int cy = Math.min(cells.getSizeY() - 1, (int)(v * cells.getSizeY()));
            for( int x = 0; x < width; x++ ) {
                float u = (x + 0.5f) / width;
                int cx = Math.min(cells.getSizeX() - 1, (int)(u * cells.getSizeX()));

                if( cloth[cx][cy] != null ) {
                    diffuseOut.setPixel(x, y, cloth[cx][cy].getColor());
                    specularOut.setPixel(x, y, CLOTH_SPECULAR);
                } else {
                    diffuseOut.setPixel(x, y, base.getDiffuse().getColor(u, v, color));
                    specularOut.setPixel(x, y, base.getSpecular().getColor(u, v, color));
                }
                // Flat everywhere, so the base fabric's surface detail is not carried into the
                // normal map.
                normalOut.setPixel(x, y, FLAT_NORMAL);
            }
        }

        this.diffuse = new Texture2D(diffuseImage);
        this.normal = new Texture2D(normalImage);
        this.specular = new Texture2D(specularImage);
    }

    /**
     *  Returns the block type of the highest clothing cell at x, y or
     *  null if there is no clothing there.
     */
    protected BlockType findCloth( CellArray cells, int x, int y ) {
        // Scans from the top so the highest layer covers those below it.
        for( int z = cells.getSizeZ() - 1; z >= 0; z-- ) {
            int type = MaskUtils.getType(cells.getCell(x, y, z));
            // Type 0 is an empty cell.
            if( type == 0 ) {
                continue;
            }
            BlockType blockType = BlockTypeIndex.get(type);
            // Unknown type ids are skipped, so the layer below shows through.
            if( blockType != null ) {
                return blockType;
            }
        }
        return null;
    }

    protected Image createImage( int width, int height, ColorSpace colorSpace ) {
        // Four bytes per texel for RGBA8, so 256x256 takes 262144 bytes.
        return new Image(Image.Format.RGBA8, width, height, BufferUtils.createByteBuffer(width * height * 4), colorSpace);
    }

    public Texture getDiffuseTexture() {
        return diffuse;
    }

    public Texture getNormalTexture() {
        return normal;
    }

    public Texture getSpecularTexture() {
        return specular;
    }
}
