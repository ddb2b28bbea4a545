/*
 * Static helpers for building and inspecting spatials. findOidSpatial walks up the scene graph to
 * the node tagged with an entity id, and isCarved classifies part names by suffix. The two cell
 * array builders compute block lighting into a second array of the same size and hand both to the
 * geometry factory. The debug builders make a textured, lit sphere and an unlit wireframe box
 * through Lemur's GuiGlobals materials.
 */
package zenratia.client.view.object;

import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Sphere;
import com.jme3.shader.VarType;
import com.jme3.texture.Texture;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.CellData;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.SafeCellData;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.CellArrayPart;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Various utility methods for spatial creation and
 *  manipulation. 
 */
public class SpatialUtils {

    static Logger log = LoggerFactory.getLogger(SpatialUtils.class);
    
    public static Spatial findOidSpatial( Spatial spatial ) {
        // RigModelFactory stores the entity id under "oid" as a long, which autoboxes to the Long
        // read here.
        Long oid = spatial.getUserData("oid");
        if( oid != null ) {
            return spatial;
        }
        // The search recurses one level per parent, so it ends at the scene root and returns null
        // if no ancestor carries an id.
        if( spatial.getParent() != null ) {
            return findOidSpatial(spatial.getParent());
        }
        return null;
    }
    
    public static boolean isCarved( String name ) {
        if( name == null ) {
            return false;
        }
        // The checks are case sensitive: "c_rock.ca" counts as carved, "rock.ca" does not, and
        // "wall.carved.blocks" and "x.fax" both do.
        if( name.endsWith(".ca") && name.startsWith("c_") ) {
            return true;
        }
        if( name.endsWith(".carved.blocks") ) {
            return true;
        }
        if( name.endsWith(".fax") ) {
            return true;
        }
        return false;
    }

    public static Spatial createCellArrayPart( CellArrayPart part, GeometryFactory geomFactory ) {
        Node parts = new Node("parts:" + part.getName());
        
        CellArray cells = part.getCells();

        CellArray lights = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ());
        // Lighting is recalculated over the whole array, from the origin to its full size on every
        // axis.
        LightUtils.recalculateLighting(cells, lights, 0, 0, 0, lights.getSizeX(), lights.getSizeY(), lights.getSizeZ());
        CellData safeLights = new SafeCellData(lights, LightUtils.DIRECT_SUN);
        
        geomFactory.generateBlocks(parts, cells, safeLights, true);
        // Unlike SpatialFactory.createCellArrayPart, this version has no sphere case and sets no
        // CarveScale override.
        parts.setLocalScale((float)part.getScale());
        parts.setLocalTranslation(part.getLocalPosition().toVector3f());
        parts.setLocalRotation(part.getLocalOrientation().toQuaternion());
        parts.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        return parts;
    } 
    
    public static Spatial createCellArraySpatial( String name, 
                                                  CellArray cells, double scale, 
                                                  GeometryFactory geomFactory,
                                                  boolean castShadows,
                                                  Predicate<Geometry> carveIncludes ) {
                                                      
        Node parts = new Node("cells:" + name);
        
        CellArray lights = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ());
        LightUtils.recalculateLighting(cells, lights, 0, 0, 0, lights.getSizeX(), lights.getSizeY(), lights.getSizeZ());
        CellData safeLights = new SafeCellData(lights, LightUtils.DIRECT_SUN);
        
        geomFactory.generateBlocks(parts, cells, safeLights, true);
        parts.setLocalScale((float)scale);
        // Set for CSG if necessary.
        if( carveIncludes != null ) {
            // CSG parameters are in block units, so the override undoes the object scale; a scale
            // of 0.25 gives a CarveScale of 4.
            float carveScale = (float)(1 / scale);
            parts.addMatParamOverride(new MatParamOverride(VarType.Float, "CarveScale", carveScale));
        }
        // When castShadows is false, the shadow mode is left at the node's default.
        if( castShadows ) {
            parts.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
        }
        return parts;    
    }
    
    public static Spatial createDebugSphere( String name, float radius, ColorRGBA color, String textureName ) {

        Sphere sphere = new Sphere(24, 24, radius);
        sphere.setTextureMode(Sphere.TextureMode.Projected);
        // Scaling the texture coordinates by (4,2) repeats a texture four times around the sphere
        // and twice from pole to pole.
        sphere.scaleTextureCoordinates(new Vector2f(4,2));
        Geometry geom = new Geometry(name, sphere);
        // The true flag asks Lemur for a lit material, which is what gives the sphere the
        // "DiffuseMap" parameter set below.
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(color, true).getMaterial());
 
        if( textureName != null ) {
            // Try to load a texture for this name
            Texture texture = GuiGlobals.getInstance().loadTexture(textureName, true, true);
            geom.getMaterial().setTexture("DiffuseMap", texture);
        }
        geom.setShadowMode( RenderQueue.ShadowMode.CastAndReceive );
        return geom;
    }

    public static Geometry createDebugBox( String name, float size, ColorRGBA color ) {

        // Box takes half-extents, so a size of 0.01 yields a cube 0.02 units across.
        Box cube = new Box(size, size, size);
        Geometry geom = new Geometry(name, cube);
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(color, false).getMaterial());
        geom.getMaterial().getAdditionalRenderState().setWireframe(true);
        // With depth testing off and the Translucent bucket drawn after opaque geometry, the box
        // stays visible through any solid mesh that hides it.
        geom.getMaterial().getAdditionalRenderState().setDepthTest(false);
        geom.setQueueBucket(RenderQueue.Bucket.Translucent);
        return geom;
    }        
}
