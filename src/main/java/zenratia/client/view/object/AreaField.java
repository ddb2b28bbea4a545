/*
 * Draws a white wireframe box around a block area. The geometry and material are built once in the
 * constructor, and setArea() or setColor() later reshape or recolor that same box.
 */
package zenratia.client.view.object;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.simsilica.mathd.Vec3i;

/**
 *  Draws the outline of a block area from its min corner (inclusive)
 *  to its max corner (exclusive), in the node's local block coordinates.
 */
public class AreaField extends Node {

    private WireBox box = new WireBox();
    private Geometry geom;
    private Material material;

    public AreaField( AssetManager assets, Vec3i min, Vec3i max ) {
        super("areaField");
        material = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", ColorRGBA.White);
        geom = new Geometry("areaOutline", box);
        geom.setMaterial(material);
        attachChild(geom);
        setArea(min, max);
    }

    public void setArea( Vec3i min, Vec3i max ) {
        // The WireBox takes half extents and is centered on its geometry, so the geometry goes to
        // min plus half the size. For example, min (0,0,0) and max (4,2,2) give half extents
        // (2,1,1) and a translation of (2,1,1).
        float x = (max.x - min.x) * 0.5f;
        float y = (max.y - min.y) * 0.5f;
        float z = (max.z - min.z) * 0.5f;
        box.updatePositions(x, y, z);
        geom.updateModelBound();
        geom.setLocalTranslation(min.x + x, min.y + y, min.z + z);
    }

    public void setColor( ColorRGBA color ) {
        material.setColor("Color", color);
    }
}
