package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Iterator;

import zenratia.client.GameSessionState;
import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.PickedObject;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Picks the world along a ray from the avatar's eye: the nearest block
 *  through the block collision system and the nearest object through the
 *  model view, limited to the distance of the block so that an object
 *  behind the block is not chosen.
 */
public class PickState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PickState.class);

    private AvatarState avatar;
    private ModelViewState models;
    private MBlockCollisionSystem collisionSystem;

    public PickState() {
    }

    /**
     *  Picks along dir from the avatar's eye position moved by origin.
     *  Blocks count only within maxDistance, measured as the ceiling of the
     *  distance to the hit point.
     */
    public WorldHit pickWorld( Vec3d origin, Vec3d dir, int maxDistance ) {
        Rayd ray = avatar.getViewRay(origin, dir);
        // The avatar's own id is passed so that its own object is left out of the pick.
        return pick(ray, avatar.getAvatarId(), maxDistance);
    }

    protected WorldHit pick( Rayd ray, EntityId self, int maxDistance ) {
        WorldHit result = new WorldHit();
        // The object search is limited to this distance. It shrinks to the block's distance when a
        // block is hit.
        int distance = maxDistance;

        Iterator<BlockIterator.Intersection> it = collisionSystem.rayIterator(ray, maxDistance);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            // Rounded up to whole cells, so a hit 3.2 away counts as 4.
            double blockDistance = Math.ceil(ray.getOrigin().distance(hit.getPoint()));
            if( blockDistance <= maxDistance ) {
                result.block = new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(),
                                            hit.getCellValue(), hit.getNormal());
                // At least 1, so a block at the eye still lets objects within 1 be picked.
                distance = (int)Math.max(1, blockDistance);
            }
        }

        // getState without the required flag returns null when there is no ModelViewState, and
        // then only blocks are picked.
        if( models != null ) {
            PickedObject picked = models.pickObject(self, ray.getOrigin(), ray.getDirection(), distance);
            if( picked != null ) {
                result.object = new ObjectHit(picked.entityId, picked.location, picked.normal);
            }
        }
        return result;
    }

    protected World lookupWorld() {
        return getState(GameSessionState.class, true).getWorld();
    }

    @Override
    protected void initialize( Application app ) {
        this.avatar = getState(AvatarState.class);
        this.models = getState(ModelViewState.class);

        // Colliders for every block type in the index, so the pick sees the same solid shapes as
        // the block collision system.
        Collider[] colliders = new ColliderFactories(true).createColliders(BlockTypeIndex.getTypes());
        this.collisionSystem = new MBlockCollisionSystem(lookupWorld(), colliders);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
