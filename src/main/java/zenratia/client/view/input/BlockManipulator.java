package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.net.client.WorldClientService;

import java.util.Objects;
import java.util.function.Consumer;

import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.object.ClaimViewState;
import zenratia.client.view.object.ModelViewState;
import zenratia.es.ClaimPermissions;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Provides default behavior for a tool that works on a block
 *  in the "immediate" manner by default.
 *
 *
 */
public class BlockManipulator extends HandManipulator {

    /**
     * Block tool that highlights the picked block and edits the local world cell on release,
     * checking claim permissions first. Presses only run the named actions; the world edits happen
     * on the click (release) handlers.
     */
    static Logger log = LoggerFactory.getLogger(BlockManipulator.class);

    private GameSessionState sessionState;
    private WorldClientService world;
    private AvatarState avatar;
    private WorldMarkerState markers;

    /**
     * Seconds since the last invalidate(); the pick is only redone once this passes timeout, so
     * view changes within 0.1 s share a single pick.
     */
    private float timer = 0;
    private float timeout = 0.1f;
    private boolean valid = false;

    private Vec3i lastMarkerLoc;

    public BlockManipulator( GameSessionState sessionState,
                             AvatarState avatar,
                             ModelViewState models,
                             Consumer<String> defaultAction ) {
        super(sessionState.getGameSession(), avatar, models, defaultAction);
        this.sessionState = sessionState;
        this.world = (WorldClientService)sessionState.getWorld();
        this.avatar = avatar;
        this.markers = avatar.getState(WorldMarkerState.class);
    }

    @Override
    public void setTarget( EntityId target ) {
        super.setTarget(target);

        if( target == null ) {
            // Make sure we clear any block highlights
            highlightBlock(null, null, null);
        }
    }

    @Override
    public void update( float tpf ) {
        super.update(tpf);

        // The re-pick after invalidate() is deferred rather than done at once, so continuous
        // camera motion does not pick every frame.
        if( !valid ) {
            timer += tpf;
            if( timer > timeout ) {
                // Whether or not we find anything...
                // we are going to consider ourselves valid again
                validate();
            }
        }
    }

    protected void invalidate() {
        this.valid = false;
        this.timer = 0;
    }

    protected void validate() {
        if( valid ) {
            return;
        }
        valid = true;

        // Picks up to 10 units out. A block only gets highlighted when no object was hit, so
        // objects in front hide the block behind them.
        WorldHit hit = pickWorld(10);

        if( hit.blockHit != null && hit.object == null ) {
            BlockType type = BlockTypeIndex.get(hit.blockHit.type);
            highlightBlock(hit.blockHit.block, type, hit.blockHit.normal);
        } else {
            highlightBlock(null, null, null);
        }
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd orientation ) {
        super.viewChanged(pos, orientation);

        // The view has changed in some way so we need to
        // reset and re-check what we see
        invalidate();
    }

    protected void highlightBlock( Vec3i loc, BlockType type, Vec3d normal ) {
        // Equal locations are skipped so the marker is not removed and re-added every validate; a
        // type or normal change at the same location is therefore not shown. Passing null clears
        // the marker.
        if( Objects.equals(lastMarkerLoc, loc) ) {
            return;
        }

        if( lastMarkerLoc != null ) {
            markers.removeBlockMarker(lastMarkerLoc);
        }
        lastMarkerLoc = loc;

        if( lastMarkerLoc != null ) {
            markers.addBlockMarker(lastMarkerLoc, type, normal);
        }
    }

    @Override
    protected void mainClickObject( ObjectHit object ) {
        super.mainClickObject(object);

        // We can assume that this click caused some permission
        // stuff to change at least
        log.info("mainClickObject() invalidate()");
        invalidate();
    }

    @Override
    protected void altClickObject( ObjectHit object ) {
        super.altClickObject(object);

        // We can assume that this click caused some permission
        // stuff to change at least
        log.info("mainClickObject() invalidate()");
        invalidate();
    }

    @Override
    protected void mainPressBlock( BlockHit hit ) {
        runAction("startRemoving", hit);
        startRemoving(hit);
    }

    @Override
    protected void mainClickBlock( BlockHit hit ) {
        runAction("stopRemoving", hit);
        stopRemoving(hit);
    }

    protected Vec3d getFillLocation( BlockHit hit ) {
        // The cell next to the hit block on the hit face. For example, block (3,4,5) with normal
        // (0,1,0) gives (3,5,5).
        return hit.block.toVec3d().addLocal(hit.normal);
    }

    @Override
    protected void altPressBlock( BlockHit hit ) {

        // Altpress is now special as it starts the fill mode but
        // right now that is client-side and may or may not be handled
        // by the server.
        int type = avatar.getState(BlockTypeSelectionState.class).getSelectedType();
        // A type of 0 or less (including the -1 start value) means nothing is selected, so no fill
        // is started.
        if( type <= 0 ) {
            // Nothing selected
            return;
        }

        Vec3d pos = getFillLocation(hit);
        log.info("pressed:" + hit + " fill:" + pos);

        runAction("startFilling", hit, pos, type);
        startFilling(hit, pos, type);
    }

    @Override
    protected void altClickBlock( BlockHit hit ) {
        int type = avatar.getState(BlockTypeSelectionState.class).getSelectedType();
        if( type <= 0 ) {
            // Nothing selected
            return;
        }

        Vec3d pos = getFillLocation(hit);
        log.info("released:" + hit + " fill:" + pos);

        // FIXME: get the permission manager to tell us what
        // we can and can't do.
        int existing = MaskUtils.getType(world.getWorldCell(pos));
        // Filling is refused only when the target cell already holds a type with a collider; empty
        // cells and non-colliding types can be overwritten.
        if( existing != 0 ) {
            BlockType existingType = BlockTypeIndex.get(existing);
            if( existingType != null && existingType.getColliderType() != null ) {
                log.info("already a solid block there");
                return;
            }
        }

        // Only used for the log line; stopFilling floors the position again itself.
        Vec3i loc = pos.floor();
        log.info("adjusted hit:" + loc + "  existing value:" + existing);

        runAction("stopFilling", hit, pos, type);
        stopFilling(hit, pos, type);
    }

    protected void startRemoving( BlockHit hit ) {
        // We could put up an animation here and/or something else
        // to indicate that the block is actually queued for removal.
    }

    protected void stopRemoving( BlockHit hit ) {
        // We just hope that if there is nothing there then there it
        // is what we want
        // Do we really want to say setLocalWorldCell()???
        log.info("hit:" + hit);
        // Permissions are looked up for the hit block's own location.
        ClaimPermissions perms = getPerms(hit.block);
        if( !perms.canRemoveBlock() ) {
            log.info("Not allowed to remove");
            return;
        }

        log.info("Removing block from:" + hit.block);
        long start = System.nanoTime();
        // Cell value 0 clears the block. The timing is only logged, and invalidate() makes the
        // highlight re-pick the changed world.
        boolean result = world.setLocalWorldCell(hit.block, 0);
        long end = System.nanoTime();
        log.info("set local world cell result:" + result
                + "  in:" + ((end-start)/1000000.0) + " ms");
        invalidate();
    }

    protected void startFilling( BlockHit hit, Vec3d pos, int type ) {
    }

    protected void stopFilling( BlockHit hit, Vec3d pos, int type ) {
        // Permissions are checked at the fill cell, which can lie in a neighbouring claim of the
        // hit block.
        ClaimPermissions perms = getPerms(pos.floor());
        if( !perms.canAddBlock() ) {
            log.info("Not allowed to remove");
            return;
        }

        // We could look at the existing cell here to optimize
        // what makes it to the world manager

        log.info("Setting block:" + pos + "  to:" + type);
        long start = System.nanoTime();
        // Flooring turns the fill position into the containing cell index.
        boolean result = world.setLocalWorldCell(pos.floor(), type);
        long end = System.nanoTime();
        log.info("set local world cell result:" + result
                + "  in:" + ((end-start)/1000000.0) + " ms");
        invalidate();
    }

    @Override
    public void change( int delta ) {
        // The rotation step is applied before the parent's change handling.
        avatar.getState(BlockTypeSelectionState.class).adjustRotation(delta);

        // Continue with the normal processing which might or might
        // not be related to rotations.
        super.change(delta);
    }

    protected ClaimPermissions getPerms( Vec3i loc ) {
        // Claim permissions come from the avatar's ClaimViewState for the given location.
        return avatar.getState(ClaimViewState.class).getPerms(loc);
    }
}
