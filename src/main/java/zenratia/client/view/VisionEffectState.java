/*
 * Watches the local avatar entity for a VisionEffect component and runs the matching client-side
 * effect while the component is present. initialize gathers the states it needs, starts watching
 * the avatar, registers effects by integer index and applies whatever component is already there.
 * update re-applies the effect whenever the component changes and ticks the active effect every
 * frame. setEffect ends the old effect before starting the new one. The one registered effect,
 * portal blindness, widens a post-processing fade distance toward the fog distance, posts status
 * messages and asks the session to clear itself once it is fully widened.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.anim.AnimationState;
import com.simsilica.lemur.anim.TweenAnimation;
import com.simsilica.lemur.anim.Tweens;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.state.MessageState;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.GameSessionState;
import zenratia.client.PostProcessingState;
import zenratia.client.net.ConnectionState;
import zenratia.es.VisionEffect;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Applies and clears vision effects like portal blindness based on whether
 *  certain components are present on the entity.
 */
public class VisionEffectState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(VisionEffectState.class);

    private EntityData ed;
    private AvatarState avatar;
    private PostProcessingState post;
    private AnimationState animation;
    private WorldViewState worldView;
    private TerrainState terrain;
    private FarTerrainState farTerrain;
    private GameSession session;
    private FogSettings fogSettings;

    /**
     * Watch on the avatar limited to the VisionEffect component; released in cleanup.
     */
    private WatchedEntity self;
    private VisionEffect visionEffect;
    /**
     * Null while the avatar has no VisionEffect, or when its index has no registered effect.
     */
    private Effect currentEffect;
    /**
     * Keyed by VisionEffect.getIndex(); effects are shared instances, so the same object is
     * restarted each time its index reappears.
     */
    private Map<Integer,Effect> effectIndex = new HashMap<>();

    public VisionEffectState() {
    }

    @Override
    protected void initialize( Application app ) {
        this.ed = getState( ConnectionState.class, true ).getEntityData();
        this.avatar = getState( AvatarState.class, true );
        this.post = getState( PostProcessingState.class, true );
        this.animation = getState( AnimationState.class, true );
        this.worldView = getState( WorldViewState.class, true );
        this.terrain = getState( TerrainState.class, true );
        this.farTerrain = getState( FarTerrainState.class, true );
        this.session = getState( GameSessionState.class, true ).getGameSession();

        EntityId avatarId = avatar.getAvatarId();
        this.self = ed.watchEntity( avatarId, VisionEffect.class );
        // Its fog distance becomes the radius portal blindness must clear before it asks the
        // server to remove it.
        this.fogSettings = getState( EnvironmentState.class ).getFogSettings();

        // Registration must happen before the initial component is applied below, or an existing
        // component would find no effect.
        effectIndex.put( 1, new PortalBlindness() );

        // Applies a component present at startup; a null component means no effect runs.
        setVisionEffect( self.get( VisionEffect.class ) );
    }

    @Override
    protected void cleanup( Application app ) {
        self.release();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    protected void statusMessage( String msg ) {
        log.info( "statusMessage(" + msg + ")" );
        getState( MessageState.class ).addMessage( msg, ColorRGBA.Pink );
    }

    @Override
    public void update( float tpf ) {
        // applyChanges reports a change to the watched component, including its removal, which
        // yields null and stops the current effect.
        if( self.applyChanges() ) {
            setVisionEffect( self.get( VisionEffect.class ) );
        }

        if( currentEffect != null ) {
            currentEffect.update(tpf);
        }
    }

    /**
     * A replacement aborts the old effect, while a null effect stops it gracefully. If the same
     * instance is passed again (index 1 replaced by index 1), it is aborted and then restarted,
     * and start resets all its state.
     */
    protected void setEffect( Effect effect ) {
        log.info( "setEffect(" + effect + ")" );
        if( currentEffect != null ) {
            if( effect != null ) {
                currentEffect.abort();
            } else {
                currentEffect.stop();
            }
        }

        this.currentEffect = effect;
        if( currentEffect != null ) {
            currentEffect.start();
        }
    }

    protected void setVisionEffect( VisionEffect visionEffect ) {        

        this.visionEffect = visionEffect;

        setEffect( getEffect(visionEffect) );
    }

    protected Effect getEffect( VisionEffect visionEffect ) {
        if( visionEffect == null )
            return null;

        // An unregistered index is logged and treated like no component, so any running effect is
        // stopped.
        Effect result = effectIndex.get(visionEffect.getIndex());
        if( result == null ) {
            log.warn( "No effect registered for:" + visionEffect );
        }
        return result;
    }

    /**
     * Lifecycle: start when it becomes active, update every frame, then stop when the component is
     * removed or abort when another effect replaces it.
     */
    protected interface Effect {
        public void start();
        public void update( float tpf );
        public void stop();
        public void abort();
    }

    protected class PortalBlindness implements Effect {

        private Vec3d startPos;
        private boolean moved;
        /**
         * Seconds to wait after start before distance checks begin; start resets it to 3.
         */
        private float leadTime = 5;
        /**
         * Countdown to the next distance check, which then runs once per second.
         */
        private float checkTime = 1;
        private double maxDist;
        /**
         * The three flags select which view layers getDist still consults; each is turned off once
         * that layer reports no blank area within its radius.
         */
        private boolean checkWorld;
        private boolean checkTerrain;
        private boolean checkFar;
        /**
         * currentDist is the fade distance applied now, targetDist the value it moves toward, and
         * deltaDist the step taken per update call.
         */
        private double currentDist;
        private double targetDist;
        private double deltaDist;
        private TweenAnimation shutdown;
        /**
         * Message stage: 0 nothing shown, 1 first message shown, 2 second message shown.
         */
        private int status = 0;

        public PortalBlindness() {
        }

        public void start() {
            // A fade-out left over from a previous stop must be cancelled, or its tween would keep
            // changing alpha and could disable the filter mid-effect.
            if( shutdown != null && shutdown.isRunning() ) {
                animation.cancel(shutdown);
            }
            this.shutdown = null;
            this.status = 0;
            this.startPos = avatar.getPosition();
            this.moved = false;
            this.leadTime = 3;
            this.checkTime = 1;
            this.checkWorld = true;
            this.checkTerrain = true;
            this.checkFar = true;
            this.currentDist = 0;
            this.targetDist = 0;
            this.deltaDist = 0;
            post.getPortalBlindness().setEnabled(true);
            post.getPortalBlindness().setFadeDistance(0);
            post.getPortalBlindness().setFadeMinimum(0.3f);
            post.getPortalBlindness().setAlpha(1.0f);
            // Read at each start, so it follows the current fog settings.
            this.maxDist = fogSettings.getFogDistance();
        }

        /**
         * Called by the stop tween with a progress value rising to 1.0. The filter alpha is
         * inverted, so it falls from 1 to 0, and the filter turns off only when the progress
         * reaches exactly 1.0.
         */
        protected void setAlpha( float alpha ) {
            post.getPortalBlindness().setAlpha(1.0f - alpha);
            if( alpha == 1.0 ) {
                post.getPortalBlindness().setEnabled(false);
            }
        }

        public void stop() {
            // Tween the alpha down
            shutdown = animation.add( Tweens.callTweenMethod(2.0, this, "setAlpha" ) );
        }

        /**
         * Leaves the filter exactly as it is; when the replacement is this same instance, start
         * reinitialises it.
         */
        public void abort() {
        }

        /**
         * Tries the world view, then terrain, then far terrain. A layer stays in use while its
         * nearest blank distance is below its visual radius. Once it is not, that layer is dropped
         * for the rest of the run and its radius is returned. Example: world radius 128 and blank
         * distance 200 returns 128, and the next call consults terrain.
         */
        protected double getDist() {
            if( checkWorld && worldView.isEnabled() ) {
                double max = worldView.getVisualRadius();  // not max, but a safe fallback?
                double dist = worldView.getNearestBlankDistance();
                if( dist < max  )
                    return dist;
                else
                    checkWorld = false;
                return max;
            } else if( checkTerrain && terrain.isEnabled() ) {
                double max = terrain.getVisualRadius();  // not max, but a safe fallback?
                double dist = terrain.getNearestBlankDistance();
                if( dist < max  )
                    return dist;
                else
                    checkTerrain = false;
                return max;
            } else if( checkFar && farTerrain.isEnabled() ) {
                double max = farTerrain.getVisualRadius();  // not max, but a safe fallback?
                double dist = farTerrain.getNearestBlankDistance();
                if( dist < max  )
                    return dist;
                else
                    checkFar = false;
                return max;
            }

            // No layer left: infinity, which check clamps to maxDist.
            return Double.POSITIVE_INFINITY;
        }

        protected void check() {

            double dist = getDist();
            // Slowly walk the minimum up as we detect further distances
            double newTarget = Math.max(targetDist, Math.min(maxDist, dist));
            if( targetDist == newTarget )
                return;
            this.targetDist = newTarget;
            // Sized so the gap closes in about 120 update calls, with at least 0.25 per call.
            // Example: target 300 and current 60 give a step of 2.0.
            this.deltaDist = Math.max(0.25, (targetDist - currentDist)/120.0);
        }

        public void update( float tpf ) {

            // Track whether the player has moved away from the start position
            leadTime -= tpf;
            // Movement tracking stops 20 seconds after the lead time expires; the 16*16 comparison
            // means more than 16 units from the start position.
            if( !moved && leadTime > -20 ) {
                Vec3d pos = avatar.getPosition();
                log.info( "startPos:" + startPos + " pos:" + pos );
                if( pos.distanceSq(startPos) > 16*16 ) {
                    moved = true;
                }
            }

            // Don't bother checking until we've been running for a bit
            if( leadTime > 0 )
                return;

            checkTime -= tpf;
            if( checkTime < 0 ) {
                checkTime = 1;
                check();
            }

            // Stages only move forward, so each message appears once per start. Passing 1024 also
            // lowers the fade minimum.
            if( status == 0 ) {
                if( currentDist > 4 ) {
                    statusMessage( "You are experiencing portal blindness..." );
                    status = 1;
                }
            } else if( status == 1 ) {
                if( currentDist > 1024 ) {
                    statusMessage( "...it will clear in a moment." );
                    status = 2;

                    post.getPortalBlindness().setFadeMinimum(0.2f);
                }
            }

            if( !post.getPortalBlindness().isEnabled() ) {
                log.warn( "Active portal blindness effect finds portal blindness turned off." );
            }

            if( currentDist < targetDist ) {
                // Still expanding
                currentDist = Math.min(targetDist, currentDist + deltaDist);
                post.getPortalBlindness().setFadeDistance((float)currentDist);
                // targetDist never exceeds maxDist, so this branch reaches maxDist only on the
                // call where currentDist catches up, and the action is sent once. Removal of the
                // component then stops the effect through update.
                if( currentDist >= maxDist ) {
                    log.info( "Clearing portal blindness..." );
                    session.runAction( self.getId(), "clearPortalBlindness" );
                }
            }
        }
    }
}
