/*
 * Builds Supplier<Material> factories, each holding the application's asset manager. Terrain and
 * far terrain get a lit material in one flat color, tree billboards get an unshaded two-sided
 * material, and point clouds get unshaded one-pixel points.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;

import java.util.function.Supplier;

/**
 *  The material factories handed to the terrain, far terrain, tree and
 *  point cloud views.  Each factory returns a new material every time it
 *  is asked, so a view may change its own copy.
 */
public class TerrainMaterials {

    private static final ColorRGBA TERRAIN_COLOR = new ColorRGBA(0.36f, 0.5f, 0.22f, 1);
    private static final ColorRGBA TREE_COLOR = new ColorRGBA(0.12f, 0.3f, 0.1f, 1);
    private static final ColorRGBA STRUCTURE_COLOR = new ColorRGBA(0.5f, 0.45f, 0.4f, 1);

    public static Supplier<Material> terrainMaterial( Application app ) {
        // The asset manager is read once here, so the supplier can run later without the
        // application.
        AssetManager assets = app.getAssetManager();
        return () -> createLit(assets, TERRAIN_COLOR);
    }

    public static Supplier<Material> farTerrainMaterial( Application app ) {
        // This has the same lit setup and color as terrainMaterial, but it is a separate supplier.
        AssetManager assets = app.getAssetManager();
        return () -> createLit(assets, TERRAIN_COLOR);
    }

    public static Supplier<Material> treeBillboardMaterial( Application app ) {
        AssetManager assets = app.getAssetManager();
        return () -> {
            Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", TREE_COLOR);
            // Billboards are seen from both sides
            mat.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
            return mat;
        };
    }

    public static Supplier<Material> pointCloudMaterial( Application app ) {
        AssetManager assets = app.getAssetManager();
        return () -> {
            Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setColor("Color", STRUCTURE_COLOR);
            // PointSize is in pixels, so each structure point draws as a single pixel.
            mat.setFloat("PointSize", 1);
            return mat;
        };
    }

    private static Material createLit( AssetManager assets, ColorRGBA color ) {
        Material mat = new Material(assets, "Common/MatDefs/Light/Lighting.j3md");
        // UseMaterialColors makes Lighting.j3md use the Diffuse and Ambient colors. Ambient is set
        // to the same color, so ambient light alone still shows the terrain tint.
        mat.setBoolean("UseMaterialColors", true);
        mat.setColor("Diffuse", color);
        mat.setColor("Ambient", color);
        return mat;
    }
}
