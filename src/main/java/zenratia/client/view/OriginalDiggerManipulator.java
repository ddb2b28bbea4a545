package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.Iterator;
import java.util.Objects;

import zenratia.client.view.input.BlockTypeSelectionState;
import zenratia.client.view.input.ManipulatorType;
import zenratia.client.view.object.ClaimViewState;
import zenratia.es.ClaimPermissions;
import zenratia.net.GameSession;
import zenratia.sim.BlockHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The digging tool: marks the block in view, removes it with the main
 *  button and fills the cell in front of it with the selected block type
 *  with the alt button.  Each edit is sent to the session as an action
 *  and written to the world when the claim allows it.  The claim areas
 *  are shown while the tool is in use.
 */
public class OriginalDiggerManipulator implements ManipulatorType {

    static Logger log = LoggerFactory.getLogger(OriginalDiggerManipulator.class);

    private World world;
    private WorldMarkerState markers;
    private GameSession session;
    private AvatarState avatar;
    private EntityId target;

    private int reach = 10;
    private BlockHit pressed;
    private BlockHit altPressed;
    private Vec3i markerLoc;

    // Seconds until the view is picked again, so world edits show
    private float repickTime = 0.25f;
    private float timer;

    public OriginalDiggerManipulator( World world, WorldMarkerState markers,
                                      GameSession session, AvatarState avatar ) {
        this.world = world;
        this.markers = markers;
        this.session = session;
        this.avatar = avatar;
    }

    /**
     *  The claim areas are shown while the digger is the tool in use,
     *  since they decide where it may edit.
     */
    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
        if( target == null ) {
            mark(null);
        }
        // The claim view is enabled only while the digger has a target.
        avatar.getState(ClaimViewState.class).setEnabled(target != null);
    }

    public EntityId getTarget() {
        return target;
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        mark(pick());
        // Restarts the timer so that the next timed pick is a full interval away.
        timer = repickTime;
    }

    @Override
    public void update( float tpf ) {
        // Picks again on a timer, so edits to the world show even when the view does not move.
        timer -= tpf;
        if( timer <= 0 ) {
            mark(pick());
            timer = repickTime;
        }
    }

    @Override
    public void activate( boolean down ) {
        if( down ) {
            // The release acts on the block picked at press time, not on the one in view at
            // release.
            pressed = pick();
            if( pressed != null ) {
                runAction("startDigging", pressed);
            }
            return;
        }
        if( pressed == null ) {
            return;
        }
        BlockHit hit = pressed;
        pressed = null;
        // The action goes to the session before the local permission check. The local world
        // changes only when the claim allows the removal.
        runAction("dig", hit);
        if( !getPerms(hit.block).canRemoveBlock() ) {
            log.info("Not allowed to dig at:" + hit.block);
            return;
        }
        // A cell value of 0 empties the cell.
        world.setWorldCell(hit.block, 0);
        // Picks again at once, so the marker moves to whatever is now in view.
        mark(pick());
    }

    @Override
    public void altActivate( boolean down ) {
        if( down ) {
            altPressed = pick();
            return;
        }
        if( altPressed == null ) {
            return;
        }
        BlockHit hit = altPressed;
        altPressed = null;

        int type = avatar.getState(BlockTypeSelectionState.class).getSelectedType();
        if( type <= 0 ) {
            // Nothing selected
            return;
        }
        // The cell in front of the hit face. For example, block (3,4,5) with normal (0,1,0) gives
        // (3,5,5).
        Vec3d pos = hit.block.toVec3d().addLocal(hit.normal);
        runAction("fill", hit, pos, type);

        // An existing type whose block has no collider, or that is not in the index, may be filled
        // over.
        int existing = MaskUtils.getType(world.getWorldCell(pos));
        if( existing != 0 ) {
            BlockType existingType = BlockTypeIndex.get(existing);
            if( existingType != null && existingType.getColliderType() != null ) {
                log.info("Already a solid block at:" + pos);
                return;
            }
        }
        // floor() turns the position into the cell that contains it.
        if( !getPerms(pos.floor()).canAddBlock() ) {
            log.info("Not allowed to fill at:" + pos);
            return;
        }
        world.setWorldCell(pos.floor(), type);
        mark(pick());
    }

    @Override
    public void change( int delta ) {
        // A delta of 0 sends no action.
        if( delta == 0 ) {
            return;
        }
        runAction("rotate", delta);
    }

    protected void runAction( String action, Object... args ) {
        session.runAction(target, action, args);
    }

    protected ClaimPermissions getPerms( Vec3i loc ) {
        return avatar.getState(ClaimViewState.class).getPerms(loc);
    }

    /**
     *  Returns the first block along the view within reach or null.
     */
    protected BlockHit pick() {
        Iterator<BlockIterator.Intersection> it = avatar.pick(reach);
        if( !it.hasNext() ) {
            return null;
        }
        BlockIterator.Intersection hit = it.next();
        // Only the first intersection along the view is used.
        return new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(), hit.getCellValue(), hit.getNormal());
    }

    protected void mark( BlockHit hit ) {
        Vec3i loc = hit == null ? null : hit.block;
        // Skips the update when the cell is the same, both null included. A change of type or face
        // at the same cell does not refresh the marker.
        if( Objects.equals(loc, markerLoc) ) {
            return;
        }
        if( markerLoc != null ) {
            markers.removeBlockMarker(markerLoc);
        }
        markerLoc = loc;
        if( loc != null ) {
            markers.addBlockMarker(loc, BlockTypeIndex.get(hit.type), hit.normal);
        }
    }
}
