/*
 * Keeps one marker node per world cell under markerRoot, which is attached to the scene while the
 * state is enabled. Markers sit at cell coordinates minus the x/z origin of the avatar's leaf.
 * When the avatar's position reference changes and that origin moves, every marker is placed
 * again. Adding a marker at a cell replaces the one already there.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;

import java.util.HashMap;
import java.util.Map;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows markers on world cells: a wire box around the marked cell and a
 *  smaller flat box on the face given by the normal.  Like the rest of the
 *  scene, markers are placed relative to the x/z origin of the leaf that
 *  contains the avatar.
 */
public class WorldMarkerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldMarkerState.class);

    private Node markerRoot = new Node("worldMarkers");
    /**
     * Keys are cloned cell positions, so a caller changing its Vec3i afterwards does not disturb
     * the map.
     */
    private Map<Vec3i, Node> markers = new HashMap<>();
    private VersionedReference<Vec3d> posRef;
    /**
     * Only x and z are used; markers keep their world y.
     */
    private Vec3i origin = new Vec3i();

    private Material material;

    public WorldMarkerState() {
    }

    public void addBlockMarker( Vec3i loc, BlockType type, Vec3d normal ) {
        // This keeps each cell to a single marker.
        removeBlockMarker(loc);

        Node marker = new Node("marker:" + loc + ":" + (type == null ? null : type.getName()));

        // The WireBox takes half extents, so 0.505 makes a box 1.01 wide. It sits just outside the
        // block faces so its lines are not hidden by them.
        Geometry box = new Geometry("cellBox", new WireBox(0.505f, 0.505f, 0.505f));
        box.setMaterial(material);
        // The WireBox is centered on its origin, so moving it by half a cell centers it on the
        // cell whose minimum corner is loc.
        box.setLocalTranslation(0.5f, 0.5f, 0.5f);
        marker.attachChild(box);

        if( normal != null ) {
            // A flat box just outside the picked face
            Vector3f n = normal.toVector3f();
            // The normal's own axis gets zero extent, so the face box is flat, and the other two
            // axes get 0.4, making a square 0.8 wide. For example, the normal (0,1,0) gives a 0.8
            // by 0 by 0.8 box at y offset 0.51 + 0.5 = 1.01, just above the top face.
            float x = Math.abs(n.x) > 0.5f ? 0 : 0.4f;
            float y = Math.abs(n.y) > 0.5f ? 0 : 0.4f;
            float z = Math.abs(n.z) > 0.5f ? 0 : 0.4f;
            Geometry face = new Geometry("faceBox", new WireBox(x, y, z));
            face.setMaterial(material);
            face.setLocalTranslation(n.mult(0.51f).addLocal(0.5f, 0.5f, 0.5f));
            marker.attachChild(face);
        }

        // This uses the material made in initialize, so markers belong after this state has
        // initialized.
        markers.put(loc.clone(), marker);
        markerRoot.attachChild(marker);
        positionMarker(loc, marker);
    }

    public void removeBlockMarker( Vec3i loc ) {
        Node marker = markers.remove(loc);
        if( marker != null ) {
            marker.removeFromParent();
        }
    }

    protected void positionMarker( Vec3i loc, Node marker ) {
        marker.setLocalTranslation(loc.x - origin.x, loc.y, loc.z - origin.z);
    }

    protected void updateOrigin( Vec3d pos ) {
        Vec3i newOrigin = GameConstants.LEAF_GRID.getContainingCell(pos).getWorldOrigin();
        // Only x and z are compared, so moving up or down, or within the same leaf, leaves the
        // markers where they are.
        if( newOrigin.x == origin.x && newOrigin.z == origin.z ) {
            return;
        }
        origin.set(newOrigin);
        for( Map.Entry<Vec3i, Node> e : markers.entrySet() ) {
            positionMarker(e.getKey(), e.getValue());
        }
    }

    @Override
    protected void initialize( Application app ) {
        material = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        material.setColor("Color", new ColorRGBA(0.1f, 0.1f, 0.1f, 1));
        markerRoot.setShadowMode(RenderQueue.ShadowMode.Off);

        this.posRef = getState(AvatarState.class, true).createPositionReference();
        // The origin is set right away, so markers added before the first update are already
        // placed correctly.
        updateOrigin(posRef.get());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(markerRoot);
    }

    @Override
    protected void onDisable() {
        markerRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // update() is true only when the position's version has changed since the last check.
        if( posRef.update() ) {
            updateOrigin(posRef.get());
        }
    }
}
