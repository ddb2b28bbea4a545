/*
 * Keeps its own copy of a world position and references to a shared view origin and scale. Its
 * version is the sum of its own change counter and the versions of both references, so a reference
 * on this point sees a change when the point, the origin or the scale moves.
 */
package zenratia.client.ui.map;

import com.jme3.math.Vector3f;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  World point that projects itself into map view space using the
 *  current view origin and scale.
 */
public class MapPoint implements VersionedObject<MapPoint> {

    private static final Logger log = LoggerFactory.getLogger(MapPoint.class);

    private static final double EPSILON = 0.00001;

    private long version;
    private Vec3d world;
    private VersionedReference<Vec3d> viewOriginRef;
    private VersionedReference<Double> scaleRef;

    public MapPoint( Vec3d world, VersionedObject<Vec3d> viewOrigin, VersionedObject<Double> scale ) {
        // Cloned, so later changes to the caller's vector do not move the point.
        this.world = world.clone();
        this.viewOriginRef = viewOrigin.createReference();
        this.scaleRef = scale.createReference();
    }

    public void setWorld( Vec3d world ) {
        // Squared distance is compared, so moves shorter than about 0.003 units leave the point
        // and its version unchanged.
        if( this.world.distanceSq(world) <= EPSILON )
            return;

        this.world.set(world);
        this.version++;
    }

    public Vec3d getWorld() {
        return world;
    }

    public double getWorldToViewScale() {
        return scaleRef.get();
    }

    public Vector3f getView() {
        // Calculate the resulting view space position
        Vec3d rel = world.subtract(viewOriginRef.get());

        // Example: world (110,0,40), origin (100,0,50) and scale 2 give (20,0,-20), which becomes
        // view (20,20,0) once Z is flipped into screen Y.
        rel.multLocal(scaleRef.get());

        return new Vector3f((float)rel.x, (float)-rel.z, 0); 
    }


    @Override
    public MapPoint getObject() {
        return this;
    }

    @Override
    public long getVersion() {
        return version + viewOriginRef.getObjectVersion() + scaleRef.getObjectVersion();
    }

    @Override
    public VersionedReference<MapPoint> createReference() {
        return new VersionedReference(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + world + "]";
    }
}
