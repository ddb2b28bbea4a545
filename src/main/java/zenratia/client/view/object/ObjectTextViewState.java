/*
 * Shows world-space text over scene objects and keeps it in step with entity components: a name at
 * each named object's center, and a stack of labels above a character's or object's top for
 * character names, player names, timed status text and debug text. Entity containers watch
 * component sets under the position filter from ModelViewState, and their add, update and remove
 * callbacks create, refresh and release labels. Each frame, update() applies model changes queued
 * by the model listener, then updates the containers, then places the top views and animates the
 * faders. Top views are shared per entity through a use count. Blackboard settings switch the
 * optional containers on and off, and a character's name shows only when the avatar has a positive
 * relationship with it.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.BillboardControl;
import com.jme3.util.SafeArrayList;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.jme.AttachmentControl;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.sim.SimTime;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.GameSystemsState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.client.view.input.ShellState;
import zenratia.es.CharacterName;
import zenratia.es.CharacterRelationship;
import zenratia.es.DebugText;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.Race;
import zenratia.es.StatusText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the on-screen name and status updates for
 *  objects in the scene.  (I.e. characters, players, status text, etc.)
 *
 */
public class ObjectTextViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ObjectTextViewState.class);

    private static final ColorRGBA NAME_LABEL_COLOR = ColorRGBA.Cyan;
    private static final ColorRGBA NAME_SHADOW_COLOR = new ColorRGBA(0, 0, 0, 0.5f);

    private EntityData ed;
    private EntityId avatarId;
    private BackgroundRetrieverState retriever;
    private ModelViewState models;
    /**
     * Versioned view of ModelViewState's position filter; when its version moves, update() pushes
     * the new filter into the spatial containers through updateFilters.
     */
    private VersionedReference<ComponentFilter<SpawnPosition>> positionFilterRef;

    /**
     * Kept as a field so the same instance given to addModelListener can be handed to
     * removeModelListener in cleanup.
     */
    private ModelObserver modelObserver = new ModelObserver();


    /**
     * Tasks queued by ModelObserver. It is a concurrent queue, so adds from any thread are fine.
     * update() drains it before touching the containers, so setViewModel only runs inside the
     * frame update.
     */
    private ConcurrentLinkedQueue<Runnable> updates = new ConcurrentLinkedQueue<>();

    private Camera cam;
    /**
     * Sim time source: getTime() supplies the frame time that top views and faders compare against
     * sim-unit start and end times.
     */
    private SimTime time;

    /**
     * Alias map taken from ShellState. Each character holder owns the key "NPC:<id>" in it, writes
     * a name there, and removes the key on release.
     */
    private Map<String,String> npcNameAliases;
    /**
     * Resolves the race string fetched for a character into a RaceType, whose full name becomes
     * the alias when the character's name is hidden.
     */
    private RaceTypeIndex races;

    // Settings

    private Consumer<Boolean> objectNameSetter = b -> setShowObjectNames(b);
    /**
     * The setter consumers are fields so the identical instances passed to blackboard.watch in
     * initialize can be passed to unwatch in cleanup.
     */
    private Consumer<Boolean> characterNameSetter = b -> setShowCharacterNames(b);
    private Consumer<Boolean> playerNameSetter = b -> setShowPlayerNames(b);
    private Consumer<Boolean> statusSetter = b -> setShowStatusText(b);
    private Consumer<Boolean> debugSetter = b -> setShowDebugText(b);


    // Bundles of information related to an object, manages entity
    // state and label state
    private ObjectNameContainer objectNames;
    /**
     * Off by default, unlike character, player and status text; the blackboard setting can turn it
     * on.
     */
    private boolean showObjectNames;
    /**
     * World scale applied to label text, turning Lemur's preferred size into world units.
     */
    private float nameScale = 0.005f;
    /**
     * Extra height added above each top view's computed top position.
     */
    private float nameOffset = 0;
    /**
     * Object names keep full alpha closer than this distance and fade linearly to zero at
     * nameMaxDist. Beyond nameMaxDist they are culled. For example, at distance 3 the alpha is
     * (5-3)/(5-1) = 0.5.
     */
    private float nameMinDist = 1f;
    private float nameMaxDist = 5f;

    private CharacterNameContainer characterNames;
    private RelationshipContainer relationships;
    private boolean showCharacterNames = true;

    /**
     * Type resolved from "PlayerCharacter" in initialize; PlayerNameContainer compares type ids
     * against it and skips every other type.
     */
    private ObjectTypeInfo playerType;
    private PlayerNameContainer playerNames;
    private boolean showPlayerNames = true;

    private StatusTextContainer statuses;
    private boolean showStatusText = true;

    private DebugTextContainer debugText;
    private boolean showDebugText = false;

    /**
     * Lookup of shared top views by entity. It is kept in step with topViews by getTopText and
     * TopTextView.release.
     */
    private Map<EntityId, TopTextView> topViewIndex = new HashMap<>();
    /**
     * SafeArrayList lets a view or fader remove itself while update() iterates the array returned
     * by getArray().
     */
    private SafeArrayList<TopTextView> topViews = new SafeArrayList(TopTextView.class);

    private SafeArrayList<LabelFader> faders = new SafeArrayList(LabelFader.class);


    public ObjectTextViewState() {
    }

    /**
     * Until the state is initialized and enabled, only the flag changes; onEnable starts the
     * container later if the flag is set. Once running, the container is started or stopped to
     * match.
     */
    public void setShowObjectNames( boolean f ) {
        if( showObjectNames == f ) 
            return;
        showObjectNames = f;
        if( objectNames == null || !isEnabled() )
            return;
        if( f && !objectNames.isStarted() ) {
            objectNames.start();
        } else if( !f && objectNames.isStarted() ) {
            objectNames.stop();
        }
    }

    /**
     * The character name container keeps running either way, because it also feeds the
     * relationship filter and the aliases. This flag only decides whether each holder keeps a
     * visible label.
     */
    public void setShowCharacterNames( boolean f ) {
        if( showCharacterNames == f ) 
            return;
        showCharacterNames = f;
        if( characterNames == null || !isEnabled() )
            return;
        // resetVisibility re-reads showCharacterNames, so each holder adds or releases its label
        // to match.
        for( CharacterNameHolder holder : characterNames.getArray() ) {
            holder.resetVisibility();
        } 
    }

    public void setShowPlayerNames( boolean f ) {
        if( showPlayerNames == f ) 
            return;
        showPlayerNames = f;
        if( playerNames == null || !isEnabled() )
            return;
        if( f && !playerNames.isStarted() ) {
            playerNames.start();
        } else if( !f && playerNames.isStarted() ) {
            playerNames.stop();
        }
    }

    public void setShowStatusText( boolean f ) {
        if( showStatusText == f ) 
            return;
        showStatusText = f;
        if( statuses == null || !isEnabled() )
            return;

        if( f && !statuses.isStarted() ) {
            statuses.start();
        } else if( !f && statuses.isStarted() ) {
            statuses.stop();
        }
    }

    public void setShowDebugText( boolean f ) {
        if( showDebugText == f ) 
            return;
        showDebugText = f;
        if( debugText == null || !isEnabled() )
            return;

        if( f && !debugText.isStarted() ) {
            debugText.start();
        } else if( !f && debugText.isStarted() ) {
            debugText.stop();
        }
    }

    @Override
    protected void initialize( Application app ) {
        // The required states are fetched with failOnMiss set, so initialization fails fast if one
        // is absent.
        GameSessionState sessionState = getState(GameSessionState.class, true);
        this.ed = sessionState.getEntityData();
        this.retriever = getState(BackgroundRetrieverState.class, true);
        this.models = getState(ModelViewState.class, true); 

        // The containers must exist before updateFilters runs below, since it sets a filter on
        // each of them.
        this.objectNames = new ObjectNameContainer(ed);

        this.characterNames = new CharacterNameContainer(ed);        
        this.relationships = new RelationshipContainer(ed);

        this.playerNames = new PlayerNameContainer(ed);

        this.statuses = new StatusTextContainer(ed);

        this.debugText = new DebugTextContainer(ed);

        this.cam = app.getCamera();        
        this.time = getState(GameSystemsState.class, true).getStepTime();
        this.npcNameAliases = getState(ShellState.class).getNpcAliases();
        
        this.avatarId = sessionState.getGameSession().getAvatar();
        // Race names are resolved through the data session's text lookup.
        this.races = RaceTypeIndex.create(id->sessionState.getDataSession().getText(id), true);

        // Each settings key drives one of the set* methods above through its stored consumer.
        BlackboardState blackboard = getState("global", BlackboardState.class, true); 
        blackboard.watch("settings.objectNames.enabled", objectNameSetter);
        blackboard.watch("settings.characterNames.enabled", characterNameSetter);
        blackboard.watch("settings.playerNames.enabled", playerNameSetter);
        blackboard.watch("settings.statusText.enabled", statusSetter);
        blackboard.watch("settings.debugText.enabled", debugSetter);

        // The current filter is applied now, because positionFilterRef.update() in update()
        // reports only later version changes.
        positionFilterRef = getState(ModelViewState.class, true).createPositionFilterRef();
        updateFilters(positionFilterRef.get());

        getState(ModelViewState.class, true).addModelListener(modelObserver);

        // The type must be resolved before PlayerNameContainer first updates, since its addObject
        // reads playerType.
        playerType = ObjectTypeInfo.create("PlayerCharacter", ed);
    }

    @Override
    protected void cleanup( Application app ) {
        // ModelViewState may already be gone at cleanup time, so the listener is removed only if
        // it is still attached.
        if( getState(ModelViewState.class) != null ) {
            getState(ModelViewState.class).removeModelListener(modelObserver);
        }
        
        BlackboardState blackboard = getState("global", BlackboardState.class, true); 
        blackboard.unwatch("settings.objectNames.enabled", objectNameSetter);
        blackboard.unwatch("settings.characterNames.enabled", characterNameSetter);
        blackboard.unwatch("settings.playerNames.enabled", playerNameSetter);
        blackboard.unwatch("settings.statusText.enabled", statusSetter);
        blackboard.unwatch("settings.debugText.enabled", debugSetter);
    }

    @Override
    protected void onEnable() {
        // Character names and relationships always run; the optional containers start only when
        // their flag is set, which mirrors onDisable.
        if( showObjectNames ) {
            objectNames.start();
        }
        characterNames.start();
        relationships.start();        
        if( showPlayerNames ) {
            playerNames.start(); 
        }
        if( showStatusText ) {
            statuses.start();
        }
        if( showDebugText ) {
            debugText.start();
        }
    }

    @Override
    public void update( float tpf ) {
        // Filter changes go in first, so the container updates below see the new set of entities
        // this frame.
        if( positionFilterRef.update() ) {
            updateFilters(positionFilterRef.get());
        }
        // Queued model creations and releases are applied before the containers update, so views
        // get their spatials before they are positioned.
        while( !updates.isEmpty() ) {
            Runnable update = updates.poll();
            update.run();
        }
        
        if( showObjectNames ) {        
            objectNames.update();
            // Object name views are placed and faded each frame only while shown; otherwise the
            // container is stopped and holds no views.
            for( ObjectNameView view : objectNames.getArray() ) {
                view.update(tpf);
            }
        }
        
        characterNames.update();
        
        // Only updates its filter as needed so no dependence on
        // show* here.
        relationships.updateFilter();
        relationships.update();
        
        if( showPlayerNames ) {
            playerNames.update();        
        }
        if( showStatusText ) {
            statuses.update();
        }
        if( showDebugText ) {
            debugText.update();
        }
        
        long frameTime = time.getTime();
        // Top views are positioned only after every container has added or removed labels this
        // frame, so validate() sees the final label set.
        for( TopTextView view : topViews.getArray() ) {
            view.update(frameTime, tpf);
        }
        // A fader whose time is up releases itself during this loop, which the SafeArrayList
        // snapshot permits.
        for( LabelFader fader : faders.getArray() ) {
            fader.update(frameTime);
        }
    }

    @Override
    protected void onDisable() {
        if( showObjectNames ) {
            objectNames.stop();
        }
        characterNames.stop();
        relationships.stop();
        if( showPlayerNames ) {
            playerNames.stop();    
        }
        if( showStatusText ) {
            statuses.stop();
        }
        if( showDebugText ) {
            debugText.stop();
        }
    }

    /**
     * Applies one filter to every spatial container; the relationship container builds its own
     * filter and is left out.
     */
    protected void updateFilters( ComponentFilter<SpawnPosition> filter ) {
        // A null filter from ModelViewState is replaced by an and of bin 0 and bin 1 filters, so
        // the containers are always given a non-null filter.
        if( filter == null ) {
            ComponentFilter<SpawnPosition> binZeroFilter = SpawnPosition.binFilter(0);
            ComponentFilter<SpawnPosition> binOneFilter = SpawnPosition.binFilter(1);
            filter = Filters.and(SpawnPosition.class, binZeroFilter, binOneFilter);
        }
        objectNames.setFilter(filter);
        characterNames.setFilter(filter);
        playerNames.setFilter(filter);
        statuses.setFilter(filter);
        debugText.setFilter(filter);
    }

    /**
     * Runs from the update queue with a model, or with null on release. It only updates views that
     * already exist and never creates a top view, because it looks in the index directly.
     */
    protected void setViewModel( EntityId id, Model model ) {
        objectNames.setModel(id, model);
        TopTextView top = topViewIndex.get(id);
        if( top != null ) {
            top.setModel(model);
        }
    }

    /**
     * Top views are shared per entity by character names, player names, status and debug text;
     * create only when asked so lookups from setViewModel do not make views.  Each call that
     * creates adds a use, which the caller gives back with TopTextView.release().
     */
    protected TopTextView getTopText( EntityId entityId, boolean create ) {
        TopTextView view = topViewIndex.get(entityId);
        // A view is created and indexed only on a creating call. Each creating call adds one use,
        // even when the view already exists. For example, character name and debug text on entity
        // 5 give useCount 2, and one release leaves the view alive with 1.
        if( create && view == null ) {
            view = new TopTextView(entityId);
            topViewIndex.put(entityId, view);
            topViews.add(view);
        }
        if( create ) {
            view.useCount++;
        }
        return view;
    }

    /**
     * Gives the distance from a bound's center to its top. For a box that is the Y extent, and for
     * a sphere its radius; any other volume gives 0, which leaves the top at the center. For
     * example, a box centered at y=1 with Y extent 0.9 puts the top at 1.9.
     */
    public static float getTopOffset( BoundingVolume volume ) {
        if( volume instanceof BoundingBox ) {
            return ((BoundingBox)volume).getYExtent();
        } else if( volume instanceof BoundingSphere ) {
            return ((BoundingSphere)volume).getRadius();
        }
        return 0;
    }

    /**
     * Looks up the relationship entity linking the avatar as source to the target. It returns null
     * when no such entity exists.
     */
    public CharacterRelationship getPlayerRelationship( EntityId target ) {
        ComponentFilter<CharacterRelationship> filter
            = CharacterRelationship.linkFilter(avatarId, target);
        EntityId id = ed.findEntity(filter, CharacterRelationship.class);
        return id == null ? null : ed.getComponent(id, CharacterRelationship.class);
    }

    /**
     * Animates one dynamic status label across its duration: it rises along an eased curve, fades
     * out over the second half, and then releases the label.
     */
    private class LabelFader {
        private ViewLabel label;
        private long startTime;
        private long endTime;

        public LabelFader( ViewLabel label, long startTime, double duration ) {
            this.label = label;
            this.startTime = startTime;
            // The duration is converted with time.toSimTime so that the end time is in the same
            // units as frameTime.
            this.endTime = startTime + time.toSimTime(duration);
        }

        public void update( long frameTime ) {
            if( frameTime >= endTime ) {
                release();
                return;
            }

            // t is the fraction of the duration elapsed. Alpha stays 1 for the first half, then
            // falls linearly: t=0.75 gives (1-0.75)/0.5 = 0.5.
            double t = (double)(frameTime - startTime) / (endTime - startTime);
            float alpha = 1f;
            if( t > 0.5 ) {
                alpha = (float)((1.0 - t) / 0.5);
                label.label.setAlpha(alpha);
            }
            // A cubic ease makes the rise start slowly. At t=0.5 the label sits 0.125*0.2 = 0.025
            // above its base, and at t=1 it sits 0.2 above.
            t = t*t*t;
            label.setLocalTranslation(0, (float)(label.yOffset + t*0.2), 0);
        }

        /**
         * Removes the label from its top view but leaves the view's use count alone;
         * StatusTextContainer releases that use on removal.
         */
        public void release() {
            faders.remove(this);
            label.release();
        }
    }

    /**
     * One node per entity holding labels placed above the object. The layout is recomputed lazily
     * when it is marked invalid, and the node is moved to the object's top each frame.
     */
    private class TopTextView {
        private EntityId entityId;
        private Node topNode;
        private Model model;
        private VersionedReference<Spatial> spatialRef;
        private Spatial objectSpatial;
        private AttachmentPoint top;
        /**
         * Number of holders sharing this view, raised by getTopText(..., true) and lowered by
         * release().
         */
        private int useCount = 0;

        // Stacked upward in order from the top of the object
        private SafeArrayList<ViewLabel> staticLabels = new SafeArrayList(ViewLabel.class);

        /**
         * Dynamic labels are not stacked. They only receive the height where the static stack
         * ends, and their faders move them from there.
         */
        private SafeArrayList<ViewLabel> dynamicLabels = new SafeArrayList(ViewLabel.class);

        /**
         * Set by any label add or removal and by any spatial change; validate() clears it and
         * rebuilds the layout.
         */
        private boolean invalid = false;

        public TopTextView( EntityId entityId ) {
            if( log.isDebugEnabled() ) {
                log.debug("TopTextView(" + entityId + ")");
            }
            this.entityId = entityId;
            topNode = new Node("top:" + entityId);
            topNode.move(0, nameOffset, 0);

            // Picks up a model that already exists. Later models arrive through setViewModel.
            setModel(models.getModel(entityId));
        }

        public ViewLabel addStaticLabel( String text, String elementId ) {
            ViewLabel label = new ViewLabel(this, text, elementId);
            staticLabels.add(label);
            topNode.attachChild(label);
            invalid = true;
            return label;
        }

        public ViewLabel addDynamicLabel( String text, String elementId ) {
            ViewLabel label = new ViewLabel(this, text, elementId);
            dynamicLabels.add(label);
            topNode.attachChild(label);
            invalid = true;
            return label;
        }

        /**
         * The label may be in either list, so removing it from both is harmless.
         */
        public void remove( ViewLabel label ) {
            staticLabels.remove(label);
            dynamicLabels.remove(label);
            label.removeFromParent();
            invalid = true;
        }

        /**
         * The spatial reference is polled in update(), so a model that swaps its spatial is
         * followed without a new setModel call.
         */
        public void setModel( Model model ) {
            this.model = model;
            this.spatialRef = model != null ? model.createSpatialRef() : null;
            setSpatial(spatialRef != null ? spatialRef.get() : null);
        }

        /**
         * The identity check keeps an unchanged spatial from forcing a relayout.
         */
        public void setSpatial( Spatial objectSpatial ) {
            if( this.objectSpatial == objectSpatial )
                return;
            this.objectSpatial = objectSpatial;
            invalid = true;

            if( objectSpatial != null ) {
                // Use the model's head top attachment point when it has one.
                AttachmentControl attachments = objectSpatial.getControl(AttachmentControl.class);
                if( attachments != null ) {
                    // When this attachment point is found, update() places the view at it instead
                    // of at the top of the world bounds.
                    this.top = attachments.getAttachment("head.top");
                }
            } else {
                this.top = null;
            }
        }

        /**
         * Stacks the static labels and decides attachment. The node is attached only when it has a
         * spatial and at least one label. For example, static heights 0.1 and 0.08 give offsets 0
         * and 0.1, and the dynamic labels then get a base of 0.18.
         */
        protected void validate() {
            if( !invalid )
                return;
            invalid = false;

            boolean attach = objectSpatial != null;
            if( staticLabels.isEmpty() && dynamicLabels.isEmpty() ) {
                attach = false;
            }

            if( attach ) {
                // Fix up the offsets of the top label and fit the rest
                // under it.
                float yBase = 0;
                for( ViewLabel label : staticLabels.getArray() ) {
                    label.yOffset = yBase;
                    label.setLocalTranslation(0, yBase, 0);
                    yBase += label.height;
                }

                // Position the dynamic labels where the static ones left off
                // but this number will change as they animate up and
                // should probably not be relied upon.
                for( ViewLabel label : dynamicLabels.getArray() ) {
                    label.yOffset = yBase;
                }
            }

            // The node goes under the object root rather than under the object, so update() sets
            // its translation from the computed top position.
            if( attach && topNode.getParent() == null ) {
                log.info("attaching:" + entityId);
                models.getObjectRoot().attachChild(topNode);
            } else if( !attach && topNode.getParent() != null ) {
                log.info("detaching:" + entityId);
                topNode.removeFromParent();
            }
        }

        /**
         * Gives back one use; the last one drops the view and its node.
         */
        public void release() {
            // Only the last release removes the view from the index and the list and detaches its
            // node; earlier releases just lower the count.
            if( --useCount > 0 )
                return;
            topViewIndex.remove(entityId);
            topViews.remove(this);
            topNode.removeFromParent();
        }

        public void update( long frameTime, float tpf ) {
            // Follows spatial swaps first so validate() and the positioning below use the current
            // spatial.
            if( spatialRef != null && spatialRef.update() ) {
                setSpatial(spatialRef.get());
            }
            validate();

            if( objectSpatial != null ) {
                Vector3f v;
                if( top != null ) {
                    top.update();
                    v =top.getTranslation().toVector3f();
                } else {
                    // No attachment point so use the top of the world bounds
                    BoundingVolume bounds = objectSpatial.getWorldBound();
                    float yOffset = getTopOffset(bounds);
                    v = bounds.getCenter().add(0, yOffset, 0);
                }

                topNode.setLocalTranslation(v);
                // The offset is added after the translation is set, because setLocalTranslation
                // replaces the position given in the constructor.
                topNode.move(0, nameOffset, 0);               
            }
        }
    }

    /**
     * Turns model callbacks into queued tasks, so that view changes happen only while update()
     * drains the queue.
     */
    private class ModelObserver implements ModelListener {

        @Override
        public void modelCreated( Model model ) {
            updates.add(()->setViewModel(model.getEntityId(), model));
        }

        @Override
        public void modelReleased( Model model ) {
            // A null model clears the spatial. That marks the top view invalid, so its next
            // validate() detaches the node.
            updates.add(()->setViewModel(model.getEntityId(), null));
        }
    }

    /**
     * A node wrapping one Lemur label. It faces the camera through a BillboardControl, draws in
     * the transparent bucket on layer 9, and caches its world height for stacking.
     */
    private class ViewLabel extends Node {
        private TopTextView parent;
        private Label label;
        private float height;
        private float yOffset = 0;

        public ViewLabel( TopTextView parent, String text, String elementId ) {
            super("viewLabel:" + parent.entityId);

            this.parent = parent;
            LayerComparator.setLayer(this, 9);

            this.label = new Label("", new ElementId(elementId));
            label.setQueueBucket(RenderQueue.Bucket.Transparent);
            label.setLocalScale(nameScale);
            attachChild(label);

            addControl(new BillboardControl());

            updateText(text);
        }

        /**
         * The preferred size times the local scale gives the world size. The label is shifted left
         * by half its width and raised by its full height; a Lemur label extends down from its
         * origin, so the text then spans from the node's origin upward. For example, a preferred
         * size of 200x40 at scale 0.005 gives 1.0x0.2, a translation of (-0.5, 0.2) and a height
         * of 0.2.
         */
        protected void updateText( String text ) {
        
            Vector3f scale = label.getLocalScale();
            label.setText(text);
            
            Vector3f pref = label.getPreferredSize().mult(scale);        
            height = pref.y;
            label.setLocalTranslation(-pref.x*0.5f, pref.y, 0);
        }
        
        /**
         * Detaches only this label from its view. Callers that took a top view use release that
         * use separately.
         */
        public void release() {
            parent.remove(this); 
        }    
    }
 
    /**
     * A name label placed at an object's center of mass, or at its bounds center when there is no
     * such point. It is scaled with camera distance, faded between nameMinDist and nameMaxDist,
     * and culled beyond.
     */
    private class ObjectNameView {

        private Entity entity;
        private ObjectName objectName;
        private Label label;
        private Node centerNode;
        private Model model;
        private VersionedReference<Spatial> spatialRef;
        private Spatial objectSpatial;
        private AttachmentPoint centerOfMass;

        public ObjectNameView( Entity entity ) {
            if( log.isDebugEnabled() ) {
                log.debug("ObjectNameView(" + entity + ")");
            }
            this.entity = entity;
            this.label = new Label("", new ElementId("object.name.label"));
            label.setLocalScale(nameScale);
            label.setQueueBucket(RenderQueue.Bucket.Translucent);
            centerNode = new Node("name:" + entity.getId());
            centerNode.attachChild(label);
            centerNode.addControl(new BillboardControl());

            setModel(models.getModel(entity.getId()));
        }

        public void setObjectName( ObjectName objectName ) {
            if( Objects.equals(this.objectName, objectName) )
                return;
            this.objectName = objectName;
            if( objectName != null ) {
                // The text is resolved from the name id through the retriever, which hands the
                // string to updateText.
                retriever.getString(objectName.getNameId(), this::updateText);
            } else {
                label.setText("");
            }
        }

        public void setModel( Model model ) {
            this.model = model;
            this.spatialRef = model != null ? model.createSpatialRef() : null;
            setSpatial(spatialRef != null ? spatialRef.get() : null);
        }

        public void setSpatial( Spatial objectSpatial ) {
            if( this.objectSpatial == objectSpatial )
                return;
            this.objectSpatial = objectSpatial;

            if( objectSpatial != null ) {
                // The center node is attached when a spatial appears, and it stays attached until
                // release().
                models.getObjectRoot().attachChild(centerNode);

                // Prefer the model's center-of-mass attachment point over
                // the computed world bounding center.
                AttachmentControl attachments = objectSpatial.getControl(AttachmentControl.class);
                if( attachments != null ) {
                    this.centerOfMass = attachments.getAttachment("com");
                }
            } else {
                this.centerOfMass = null;
            }
        }

        protected void updateText( String text ) {
            if( log.isTraceEnabled() ) {
                log.trace(objectName + "->" + text);
            }
            label.setText(text);
            
            Vector3f pref = label.getPreferredSize();        
            // Centers the label on both axes by shifting it left by half its scaled width and up
            // by half its scaled height.
            label.setLocalTranslation(-pref.x*0.5f*nameScale, pref.y*0.5f*nameScale, 0);
        } 

        public void update( float tpf ) {
            if( spatialRef != null && spatialRef.update() ) {
                setSpatial(spatialRef.get());
            }
            if( objectSpatial != null ) {
                centerNode.setLocalScale(1);

                Vector3f v;
                if( centerOfMass != null ) {
                    centerOfMass.update();
                    v =centerOfMass.getTranslation().toVector3f();
                } else {
                    v = objectSpatial.getWorldBound().getCenter();
                }
                centerNode.setLocalTranslation(v);

                // Scale up the name based on distance
                float dist = v.distance(cam.getLocation());
                // The scale grows with distance, which keeps the label's size on screen roughly
                // steady. For example, at distance 4 the node scale is 2.
                centerNode.setLocalScale(dist * 0.5f);
                if( dist > nameMaxDist ) {
                    label.setCullHint(Spatial.CullHint.Always);
                } else {
                    label.setCullHint(Spatial.CullHint.Inherit);
                    float alpha;
                    if( dist < nameMinDist ) {
                        alpha = 1;
                    } else {
                        alpha = (nameMaxDist - dist)/(nameMaxDist - nameMinDist);
                    }
                    label.setAlpha(alpha);
                }
            }
        }

        public void release() {
            centerNode.removeFromParent();
        }

    }

    /**
     * Tracks entities that have a spawn position, a shape and an object name, with one
     * ObjectNameView per entity. The overrides pass straight to the base class.
     */
    private class ObjectNameContainer extends EntityContainer<ObjectNameView> {
        public ObjectNameContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class, ObjectName.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        public void setModel( EntityId entityId, Model model ) {
            ObjectNameView view = getObject(entityId);
            if( view != null ) {
                view.setModel(model);
            }
        }

        @Override
        public ObjectNameView[] getArray() {
            return super.getArray();
        }

        @Override
        protected ObjectNameView addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add ObjectNameView:" + e.getId());
            }
            ObjectNameView object = new ObjectNameView(e);
            // The name is applied right away so a new view starts fetching its text.
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( ObjectNameView object, Entity e ) {
            object.setObjectName(e.get(ObjectName.class));
        }

        @Override
        protected void removeObject( ObjectNameView object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("remove ObjectNameView:" + e.getId());
            }
            object.release();
        }
    }

    /**
     * One per character entity. It holds one use of the shared top view, a static name label shown
     * only when the avatar's relationship level is above 0 and character names are on, and the
     * entity's alias entry.
     */
    private class CharacterNameHolder {
        private TopTextView top;
        private Entity entity;
        private String fullName;
        private String race;
        private String aliasKey;
        private ViewLabel label;

        private boolean visible;

        public CharacterNameHolder( TopTextView top, Entity entity ) {
            this.top = top;
            this.entity = entity;
            // The alias key is built from the numeric id, e.g. "NPC:42".
            aliasKey = "NPC:" + entity.getId().getId();

            this.fullName = entity.get(CharacterName.class).getFullName();

            int raceId = entity.get(Race.class).getTypeId();
            retriever.getString(raceId, this::updateRace);

            // Look up the relationship of this character to the player
            retriever.query(this, () -> getPlayerRelationship(entity.getId()), this::updateRelationship);
        }

        protected void updateRelationship( CharacterRelationship rel ) {
            log.info(entity.getId()  + ".updateRelationship(" + rel + ")");
            // A null relationship or a level of 0 or less hides the name.
            setVisible(rel != null && rel.getLevel() > 0);
        }

        public void setVisible( boolean f ) {
            if( visible == f )
                return;
            visible = f;
            resetVisibility();
        }

        /**
         * Releases or adds the label to match visibility and the setting, then rewrites the alias,
         * since visibility decides which name the alias holds.
         */
        public void resetVisibility() {
            if( !visible || showCharacterNames == false ) {
                if( label != null ) {
                    label.release();
                    label = null;
                }
            } else {
                label = top.addStaticLabel(fullName, "object.character.label");
            }
            updateAlias();
        }

        public void updateText( String fullName ) {
            this.fullName = fullName;
            if( label != null ) {
                label.updateText(fullName);
            }
        }

        public void updateRace( String race ) {
            this.race = race;
            updateAlias();
        }

        /**
         * A visible character is aliased by its full name. Otherwise the alias is the race's full
         * name, or "Unknown" when the race string does not resolve.
         */
        protected void updateAlias() {
            if( visible ) {
                // We have a full name so use it
                npcNameAliases.put(aliasKey, fullName);
            } else {
                // We don't have a relationship so use the race
                RaceType type = races.getRace(race);
                if( type != null ) {
                    npcNameAliases.put(aliasKey, type.getFullName());
                } else {
                    // Race not known
                    npcNameAliases.put(aliasKey, "Unknown");
                }
            }
        }

        /**
         * Gives back everything the holder took: its label, its alias key and its one top view
         * use.
         */
        public void release() {
            if( label != null ) {
                label.release();
            }
            npcNameAliases.remove(aliasKey);
            top.release();
        }
    }

    /**
     * Tracks entities with a spawn position, a shape, a character name and a race.
     */
    private class CharacterNameContainer extends EntityContainer<CharacterNameHolder> {
        public CharacterNameContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class, CharacterName.class, Race.class);
        }

        @Override
        public CharacterNameHolder[] getArray() {
            return super.getArray();
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected CharacterNameHolder addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add CharacterName:" + e.getId());
            }
            // The top view use and the relationship registration are taken before the holder is
            // built; removeObject gives both back.
            TopTextView top = getTopText(e.getId(), true);
            relationships.addCharacter(e.getId());
            return new CharacterNameHolder(top, e);
        }

        @Override
        protected void updateObject( CharacterNameHolder object, Entity e ) {
            object.updateText(e.get(CharacterName.class).getFullName());
            int raceId = e.get(Race.class).getTypeId();
            // The race is fetched again on each change, because the Race component may have
            // changed along with the name.
            retriever.getString(raceId, object::updateRace);
        }

        @Override
        protected void removeObject( CharacterNameHolder object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("release CharacterName:" + e.getId());
            }
            object.release();
            relationships.removeCharacter(e.getId()); 
        }
    }

    /**
     * Tracks the relationships whose source is the avatar and whose target is a currently known
     * character, and forwards each change to that character's name holder.
     */
    private class RelationshipContainer extends EntityContainer<CharacterRelationship> {

        private Set<EntityId> characters = new HashSet<>();
        /**
         * Starts true, so the first updateFilter builds a filter.
         */
        private boolean resetFilter = true;

        public RelationshipContainer( EntityData ed ) {
            super(ed, CharacterRelationship.class);
        }

        @Override
        public void start() {
            // Forces a filter rebuild on the next updateFilter after a restart.
            resetFilter = true;
            super.start();
        }

        public void addCharacter( EntityId character ) {
            // Duplicate adds and removals of unknown ids leave the flag alone, so the filter is
            // rebuilt only on a real change.
            if( characters.add(character) ) {
                resetFilter = true;
            }
        }

        public void removeCharacter( EntityId character ) {
            if( characters.remove(character) ) {
                resetFilter = true;
            }
        }

        public void updateFilter() {
            if( !resetFilter )
                return;
            resetFilter = false;
         
            log.info("RelationshipContainer.updateFilter(" + characters + ")");
            
            if( characters.isEmpty() ) {
                // No source can be both 0 and 1 so this matches nothing
                setFilter(Filters.and(CharacterRelationship.class,
                                      CharacterRelationship.sourceFilter(new EntityId(0L)),
                                      CharacterRelationship.sourceFilter(new EntityId(1L))));            
                return;
            }

            // Setup a filter based on the characters.  We need all relationships where
            // the source is the player and the target is one of the characters.  So
            // based on our currently known list.
            ComponentFilter<CharacterRelationship> playerFilter = CharacterRelationship.sourceFilter(avatarId);
            
            Collection<ComponentFilter<CharacterRelationship>> charFilters = new ArrayList<>();
            for( EntityId id : characters ) {
                charFilters.add(CharacterRelationship.targetFilter(id));
            }
            // For characters {A, B}, the filter matches source == avatar AND (target == A OR
            // target == B).
            setFilter(Filters.and(CharacterRelationship.class, playerFilter, 
                        Filters.or(CharacterRelationship.class, charFilters.toArray(new ComponentFilter[0]))));            
        }

        @Override
        protected CharacterRelationship addObject( Entity e ) {
            log.info("addRelationship(" + e + ")");
            // The component itself serves as the tracked object, and updateObject reads its target
            // to find the holder.
            CharacterRelationship rel = e.get(CharacterRelationship.class); 
            updateObject(rel, e);
            return rel;
        }

        @Override 
        protected void updateObject( CharacterRelationship object, Entity e ) {
            log.info("updateRelationship(" + e + ")");
            // The holder may be missing if the character has left characterNames; the update is
            // then dropped.
            CharacterNameHolder nameHolder = characterNames.getObject(object.getTarget());
            if( nameHolder != null ) {
                nameHolder.updateRelationship(e.get(CharacterRelationship.class));
            }
        }

        @Override
        protected void removeObject( CharacterRelationship object, Entity e ) {
            log.info("removeRelationship(" + e + ")");
            CharacterNameHolder nameHolder = characterNames.getObject(object.getTarget());
            if( nameHolder != null ) {
                // A removed relationship is passed on as null, which hides the character's name.
                nameHolder.updateRelationship(null);
            }
        }
    }

    /**
     * Tracks named, typed objects with a position and a shape, but labels only those whose type id
     * matches playerType. The type is checked only when an entity is added.
     */
    private class PlayerNameContainer extends EntityContainer<ViewLabel> {
        public PlayerNameContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class, Name.class, ObjectTypeInfo.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected ViewLabel addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add CharacterName:" + e.getId());
            }
            
            if( playerType.getTypeId() != e.get(ObjectTypeInfo.class).getTypeId() )
                return null;
 
            TopTextView top = getTopText(e.getId(), true);
            return top.addStaticLabel(e.get(Name.class).getName(), "object.player.label");
        }

        @Override
        protected void updateObject( ViewLabel object, Entity e ) {
            if( object != null ) {
                object.updateText(e.get(Name.class).getName());
            }
        }

        @Override
        protected void removeObject( ViewLabel object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("release CharacterName:" + e.getId());
            }
            if( object != null ) {
                // Removes the label first and then gives back the top view use taken in addObject.
                object.release(); 
                object.parent.release();
            }
        }
    }

    /**
     * Tracks status text with the entity's top view as the tracked object. Each add or change of
     * StatusText puts a new dynamic label on it, driven by its own fader.
     */
    private class StatusTextContainer extends EntityContainer<TopTextView> {

        public StatusTextContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, StatusText.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected TopTextView addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add StatusText:" + e.getId());
            }
            TopTextView object = getTopText(e.getId(), true);
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( TopTextView object, Entity e ) {
            StatusText status = e.get(StatusText.class);
            // A new label is added on every change rather than replacing the old one. Each label
            // disappears when its fader's duration ends.
            ViewLabel view = object.addDynamicLabel(status.getText(), "object.status.label");
            // Type 0 is white and type 1 is red; any other type keeps the color set by the label
            // style.
            switch( status.getType() ) {
                case 0:
                    view.label.setColor(ColorRGBA.White);
                    break;
                case 1:
                    view.label.setColor(ColorRGBA.Red);
                    break;
            }   
            // The fade is measured from the component's start time, so a label that arrives late
            // is already part way through its fade.
            faders.add(new LabelFader(view, status.getStartTime(), status.getDuration()));
        }

        @Override
        protected void removeObject( TopTextView object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("release StatusText:" + e.getId());
            }
            // Faders on this view's labels are released first, so no fader is left holding a label
            // of a view that may be dropped. The add's use is given back afterwards.
            for( LabelFader fader : faders.getArray() ) {
                if( fader.label.parent == object ) {
                    log.info("Removing fader for:" + fader.label.parent.entityId);
                    fader.release();
                }
            } 
            object.release();
        }
    }

    /**
     * Tracks debug text with one static label per entity; its text is refreshed when the component
     * changes.
     */
    private class DebugTextContainer extends EntityContainer<ViewLabel> {
        public DebugTextContainer( EntityData ed ) {
            super(ed, SpawnPosition.class, ShapeInfo.class, DebugText.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected ViewLabel addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add DebugText:" + e.getId());
            }
            TopTextView top = getTopText(e.getId(), true);
            return top.addStaticLabel(e.get(DebugText.class).getText(), "object.debug.label");
        }

        @Override
        protected void updateObject( ViewLabel object, Entity e ) {
            object.updateText(e.get(DebugText.class).getText());
        }

        @Override
        protected void removeObject( ViewLabel object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("release DebugText:" + e.getId());
            }
            object.release(); 
            // Gives back the top view use taken in addObject after the label itself is removed.
            object.parent.release();
        }
    }
}
