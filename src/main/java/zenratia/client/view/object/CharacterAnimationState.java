/*
 * Switches character rigs between a walk clip and an idle clip based on their horizontal speed.
 * Model listener callbacks only queue work, which update() drains before stepping one Animator per
 * RigModel entity. Each Animator looks up its AnimComposer and clips again whenever the model's
 * spatial changes. It reads the model's world position from ModelViewState once per frame to
 * measure speed.
 */
package zenratia.client.view.object;

import com.jme3.anim.AnimComposer;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Plays the walk or idle animation of the character rigs depending
 *  on how fast their models move.
 */
public class CharacterAnimationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterAnimationState.class);

    private ModelViewState models;
    private ModelObserver modelObserver = new ModelObserver();
    /**
     * Listener callbacks only queue changes here, so the animators map is only changed inside
     * update().
     */
    private ConcurrentLinkedQueue<Runnable> updates = new ConcurrentLinkedQueue<>();
    private Map<EntityId, Animator> animators = new HashMap<>();

    // Horizontal speed in meters per second above which a character walks
    private double walkSpeed = 0.5;

    public CharacterAnimationState() {
    }

    @Override
    protected void initialize( Application app ) {
        this.models = getState(ModelViewState.class, true);
        models.addModelListener(modelObserver);
    }

    @Override
    protected void cleanup( Application app ) {
        if( getState(ModelViewState.class) != null ) {
            getState(ModelViewState.class).removeModelListener(modelObserver);
        }
        animators.clear();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        Runnable r;
        while( (r = updates.poll()) != null ) {
            r.run();
        }
        // Queued changes are applied even on a zero-length frame, but the animators are skipped
        // because the speed divides by tpf.
        if( tpf <= 0 ) {
            return;
        }
        for( Animator animator : animators.values() ) {
            animator.update(tpf);
        }
    }

    /**
     * Searches depth first: the spatial's own control, then each child in order, returning the
     * first composer found.
     */
    protected static AnimComposer findComposer( Spatial spatial ) {
        AnimComposer result = spatial.getControl(AnimComposer.class);
        if( result != null || !(spatial instanceof Node) ) {
            return result;
        }
        for( Spatial child : ((Node)spatial).getChildren() ) {
            result = findComposer(child);
            if( result != null ) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the first clip whose lowercased name contains part, so part must be lowercase to
     * match. Returns null when no clip matches.
     */
    protected static String findClip( AnimComposer composer, String part ) {
        for( String name : composer.getAnimClipsNames() ) {
            if( name.toLowerCase().contains(part) ) {
                return name;
            }
        }
        return null;
    }

    private class Animator {
        private Model model;
        private Spatial spatial;
        private AnimComposer composer;
        private String walkClip;
        private String idleClip;
        private String current;
        private Vec3d lastPos;

        public Animator( Model model ) {
            this.model = model;
        }

        public void update( float tpf ) {
            Spatial s = model.getSpatial();
            // A new spatial brings a new rig, so the composer and clips are looked up again.
            // current is reset so the next play() starts a clip on the new rig.
            if( s != spatial ) {
                spatial = s;
                composer = s == null ? null : findComposer(s);
                walkClip = composer == null ? null : findClip(composer, "walk");
                idleClip = composer == null ? null : findClip(composer, "idle");
                current = null;
            }
            Vec3d pos = models.getModelPosition(model.getEntityId());
            // Without a composer or a position nothing plays, but lastPos still follows pos, so
            // speed is never measured across such a gap.
            if( composer == null || pos == null ) {
                lastPos = pos;
                return;
            }
            double speed = 0;
            if( lastPos != null ) {
                double dx = pos.x - lastPos.x;
                double dz = pos.z - lastPos.z;
                // Only x and z count, so vertical motion alone never triggers walking. Moving 0.03
                // along x and 0.04 along z in a 0.05 second frame gives 0.05 / 0.05 = 1.0, which
                // is above walkSpeed, so the walk clip plays.
                speed = Math.sqrt(dx * dx + dz * dz) / tpf;
            }
            lastPos = pos;
            play(speed > walkSpeed ? walkClip : idleClip);
        }

        protected void play( String clip ) {
            // A missing clip leaves the current action alone, and setCurrentAction() is only
            // called when the clip changes.
            if( clip == null || clip.equals(current) ) {
                return;
            }
            current = clip;
            composer.setCurrentAction(clip);
        }
    }

    private class ModelObserver implements ModelListener {
        @Override
        public void modelCreated( Model model ) {
            if( model instanceof RigModel ) {
                updates.add(() -> animators.put(model.getEntityId(), new Animator(model)));
            }
        }

        @Override
        public void modelReleased( Model model ) {
            updates.add(() -> {
                Animator animator = animators.get(model.getEntityId());
                // The animator is only removed while it still belongs to this model. A release of
                // an older model of the same entity therefore leaves the newer model's animator in
                // place.
                if( animator != null && animator.model == model ) {
                    animators.remove(model.getEntityId());
                }
            });
        }
    }
}
