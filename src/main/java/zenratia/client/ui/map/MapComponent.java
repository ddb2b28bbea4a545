package zenratia.client.ui.map;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The terrain image layer of the map: the terrain texture with the
 *  fluid texture over it, stretched across the map area and scrolled
 *  and scaled so that the world center sits in the middle of the map
 *  and the world radius spans half its width.
 *
 *  The textures hold the world at 'texelsPerUnit' texels per world
 *  unit: world (x, z) is at texture coordinate (x, z) * texelsPerUnit /
 *  (width, height), repeating.
 */
public class MapComponent extends AbstractGuiComponent implements MapLayer {

    static Logger log = LoggerFactory.getLogger(MapComponent.class);

    private static final float Z_OFFSET = 0.01f;

    private Texture terrain;
    private double texelsPerUnit;
    private Geometry terrainGeom;
    private Geometry fluidGeom;
    private Vec3d worldCenter = new Vec3d();
    private double worldRadius = 1;
    /**
     * The size starts at 1 so the aspect used in resetTextureCoordinates() is defined before the
     * first reshape().
     */
    private Vector3f size = new Vector3f(1, 1, 1);

    public MapComponent( AssetManager assets, Texture terrain, Texture fluid, double texelsPerUnit ) {
        this.terrain = terrain;
        this.texelsPerUnit = texelsPerUnit;
        this.terrainGeom = createLayer(assets, "mapTerrain", terrain);
        this.fluidGeom = createLayer(assets, "mapFluid", fluid);
    }

    protected Geometry createLayer( AssetManager assets, String name, Texture texture ) {
        // A unit quad, scaled to the map area in reshape().
        Geometry geom = new Geometry(name, new Quad(1, 1));
        Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        mat.setTexture("ColorMap", texture);
        mat.setColor("Color", ColorRGBA.White);
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);
        return geom;
    }

    public void setAlpha( float alpha ) {
        for( Geometry geom : new Geometry[] { terrainGeom, fluidGeom } ) {
            geom.getMaterial().setColor("Color", new ColorRGBA(1, 1, 1, alpha));
            // At zero alpha both layers are culled instead of drawn invisibly.
            geom.setCullHint(alpha > 0 ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
    }

    @Override
    public void setWorldCenter( Vec3d worldCenter ) {
        // The values are copied, so later changes to the caller's vector are not followed.
        this.worldCenter.set(worldCenter);
        resetTextureCoordinates();
    }

    @Override
    public void setWorldRadius( double worldRadius ) {
        this.worldRadius = worldRadius;
        resetTextureCoordinates();
    }

    /**
     *  Maps the world area shown by the map to the texture: the left and
     *  right edges are the world radius either side of the center, the
     *  top and bottom edges follow from the map's aspect.
     */
    protected void resetTextureCoordinates() {
        double xRadius = worldRadius;
        // The z extent follows the map's aspect. For example, radius 100 on a 400 x 200 map gives
        // zRadius 50.
        double zRadius = worldRadius * size.y / size.x;

        // Both layers use the terrain image's size, so the fluid texture lines up only if it has
        // the same dimensions. For example, 2 texels per unit on a 1024-wide image makes world x =
        // 512 map to u = 1.0.
        double uScale = texelsPerUnit / terrain.getImage().getWidth();
        double vScale = texelsPerUnit / terrain.getImage().getHeight();

        float uLeft = (float)((worldCenter.x - xRadius) * uScale);
        float uRight = (float)((worldCenter.x + xRadius) * uScale);
        // The top of the map is toward world -z
        float vBottom = (float)((worldCenter.z + zRadius) * vScale);
        float vTop = (float)((worldCenter.z - zRadius) * vScale);

        // The order matches the unit quad's corners: bottom left, bottom right, top right, top
        // left.
        float[] coords = new float[] { uLeft, vBottom, uRight, vBottom, uRight, vTop, uLeft, vTop };
        for( Geometry geom : new Geometry[] { terrainGeom, fluidGeom } ) {
            geom.getMesh().setBuffer(VertexBuffer.Type.TexCoord, 2, coords);
        }
    }

    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        getNode().attachChild(terrainGeom);
        getNode().attachChild(fluidGeom);
    }

    @Override
    public void detach( GuiControl parent ) {
        getNode().detachChild(terrainGeom);
        getNode().detachChild(fluidGeom);
        super.detach(parent);
    }

    @Override
    public void calculatePreferredSize( Vector3f size ) {
    }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        this.size.set(size);

        // The GUI area grows down from pos; the fluid sits just over the terrain
        terrainGeom.setLocalScale(size.x, size.y, 1);
        terrainGeom.setLocalTranslation(pos.x, pos.y - size.y, pos.z);
        fluidGeom.setLocalScale(size.x, size.y, 1);
        // Half an offset in front of the terrain, which keeps the fluid inside this layer's depth
        // slot.
        fluidGeom.setLocalTranslation(pos.x, pos.y - size.y, pos.z + Z_OFFSET * 0.5f);
        resetTextureCoordinates();

        // Layers after this one go in front of it
        pos.z += Z_OFFSET;
        // Shrinking the depth by the same amount keeps the total depth of the layers unchanged.
        size.z -= Z_OFFSET;
    }
}
