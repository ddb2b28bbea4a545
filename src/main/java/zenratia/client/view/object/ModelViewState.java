/*
 * Turns entities that have a ShapeInfo into scene models. Two entity containers feed one ModelView
 * per entity id: spawn positions, filtered to the bins around the player, and body positions,
 * unfiltered. A view is dropped only when neither container holds it. Each update() moves the view
 * origin to the player's leaf cell, refreshes both containers, places every model relative to that
 * origin, steps the temporary views and hands out finished spatial requests. Models come from a
 * factory chosen by shape type, and listeners are told of each model's creation and release.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.util.SafeArrayList;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.ChildPositionTransition3d;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.client.view.AvatarState;
import zenratia.net.client.DestructibleSessionClientService;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps one Model for every visible entity that has a ShapeInfo
 *  and a position (a SpawnPosition near the player or a BodyPosition),
 *  positions the models every frame and lets other states watch them.
 *
 *  Models live under the object root, whose coordinates are relative
 *  to the x/z origin of the leaf cell that holds the player, the same
 *  origin the camera uses.
 */
public class ModelViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ModelViewState.class);

    public static final String TYPE_J3O = "j3o";
    public static final String TYPE_RIG = "rig";
    public static final String TYPE_FAX = "fax";
    public static final String TYPE_AXES = "axes";

    private static final String COUNT_MODELS = "Models";

    private EntityData ed;
    private TimeState time;
    private ModelFactory factory;
    private Node objectRoot = new Node("objectRoot");
    private ModelCounts counts = new ModelCounts();
    private DebugHudState debugHud;
    /**
     * Listeners are fired from getArray(), so a listener may add or remove listeners while being
     * notified without breaking the loop.
     */
    private SafeArrayList<ModelListener> listeners = new SafeArrayList<>(ModelListener.class);

    private VersionedReference<Vec3d> avatarPos;
    /**
     * Holds the world x and z of the player's leaf cell, with y left at 0. Subtracting it from a
     * world position gives the position under objectRoot. It is changed in place and never
     * replaced.
     */
    private Vec3d viewOrigin = new Vec3d();
    private Grid binGrid = GameConstants.PHYSICS_GRID;
    private int binRadius = 2;
    /**
     * Null until the first player position arrives, so the first updateViewOrigin() always builds
     * a filter.
     */
    private Vec3i centerBin;
    private VersionedHolder<ComponentFilter<SpawnPosition>> positionFilter = new VersionedHolder<>();

    /**
     * Shared by both containers, so an entity with both a spawn and a body has a single view and a
     * single model.
     */
    private Map<EntityId, ModelView> views = new HashMap<>();
    private SpawnedContainer spawned;
    private BodyContainer bodies;
    private List<TempView> tempViews = new ArrayList<>();
    private List<SpatialRequest> spatialRequests = new ArrayList<>();

    public ModelViewState() {
    }

    public Node getObjectRoot() {
        return objectRoot;
    }

    public ModelCounts getModelCounts() {
        return counts;
    }

    public void addModelListener( ModelListener l ) {
        listeners.add(l);
    }

    public void removeModelListener( ModelListener l ) {
        listeners.remove(l);
    }

    /**
     *  Returns the model of the entity or null if the entity has no model
     *  right now.
     */
    public Model getModel( EntityId entityId ) {
        ModelView view = views.get(entityId);
        return view == null ? null : view.model;
    }

    /**
     *  Returns the world position of the entity's model as of the last
     *  frame, or null if the entity has no model.
     */
    public Vec3d getModelPosition( EntityId entityId ) {
        ModelView view = views.get(entityId);
        // The position is cloned, so changes made by the caller don't reach the stored value.
        return view == null || view.worldPos == null ? null : view.worldPos.clone();
    }

    public Quatd getModelRotation( EntityId entityId ) {
        ModelView view = views.get(entityId);
        return view == null || view.worldRot == null ? null : view.worldRot.clone();
    }

    /**
     *  Returns a reference to the filter that picks the SpawnPositions
     *  near the player.  The filter is null until the player position
     *  is known and changes when the player moves to another bin.
     */
    public VersionedReference<ComponentFilter<SpawnPosition>> createPositionFilterRef() {
        return positionFilter.createReference();
    }

    /**
     *  Creates a separate spatial for the entity's shape and passes it to
     *  the consumer, on the update thread, once it is loaded.  The spatial
     *  is not part of the scene and belongs to the caller.
     */
    public void createSpatial( EntityId entityId, Consumer<Spatial> consumer ) {
        ShapeInfo shapeInfo = ed.getComponent(entityId, ShapeInfo.class);
        if( shapeInfo == null ) {
            log.warn("No shape for:" + entityId);
            return;
        }
        // This model is built like any other but is never placed. update() polls it until its
        // spatial exists and then hands the spatial over.
        Model model = createModel(entityId, shapeInfo);
        if( model == null ) {
            return;
        }
        spatialRequests.add(new SpatialRequest(model, consumer));
    }

    /**
     *  Creates a view of the shape that is not tied to the entity's
     *  components: the caller positions it and releases it.
     */
    public TemporaryView createTemporaryView( EntityId entityId, ShapeInfo shapeInfo ) {
        Model model = createModel(entityId, shapeInfo);
        if( model == null ) {
            return null;
        }
        TempView result = new TempView(model);
        // The view stays in tempViews, and is placed every frame, until the caller calls
        // release().
        tempViews.add(result);
        return result;
    }

    /**
     *  Casts a ray through the models and returns the closest model hit
     *  within maxDistance, skipping the ignored entity (usually the player's
     *  own avatar) and models that are hidden.  Returns null if nothing is hit.
     */
    public PickedObject pickObject( EntityId ignore, Vec3d origin, Vec3d dir, int maxDistance ) {
        // The ray is cast in objectRoot coordinates, so the world origin is shifted by viewOrigin.
        // With viewOrigin (64, 0, 32), a world origin of (70, 10, 40) starts the ray at (6, 10,
        // 8).
        Vector3f start = origin.subtract(viewOrigin).toVector3f();
        Ray ray = new Ray(start, dir.toVector3f().normalizeLocal());
        ray.setLimit(maxDistance);

        CollisionResults results = new CollisionResults();
        objectRoot.collideWith(ray, results);
        for( CollisionResult cr : results ) {
            // Iterating CollisionResults yields hits sorted by distance, so the first hit beyond
            // maxDistance ends the search.
            if( cr.getDistance() > maxDistance ) {
                break;
            }
            Spatial hit = SpatialUtils.findOidSpatial(cr.getGeometry());
            // Hits that resolve to no spatial are skipped. So are hits where the spatial or one of
            // its ancestors is culled, so hidden models can't be picked.
            if( hit == null || isHidden(hit) ) {
                continue;
            }
            // The entity id is read back from the "oid" user data of the spatial found above.
            Long oid = hit.getUserData("oid");
            EntityId id = new EntityId(oid);
            if( Objects.equals(id, ignore) ) {
                continue;
            }
            // The contact point is converted back to world coordinates by adding viewOrigin.
            Vec3d location = new Vec3d(cr.getContactPoint()).addLocal(viewOrigin);
            Vec3d normal = cr.getContactNormal() == null ? null : new Vec3d(cr.getContactNormal());
            return new PickedObject(id, location, normal, cr.getDistance());
        }
        return null;
    }

    protected boolean isHidden( Spatial spatial ) {
        // Walks up from the hit to objectRoot. AbstractModel hides a model by setting
        // CullHint.Always on its spatial, so any such ancestor means the model is hidden.
        for( Spatial s = spatial; s != null && s != objectRoot; s = s.getParent() ) {
            if( s.getCullHint() == Spatial.CullHint.Always ) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initialize( Application app ) {
        // Each getState(..., true) call here and in createFactory() fails when the state is
        // missing. GameSessionState, TimeState, AvatarState, JobState and ConnectionState must
        // therefore be attached before this state initializes.
        GameSessionState session = getState(GameSessionState.class, true);
        this.ed = session.getEntityData();
        this.time = getState(TimeState.class, true);

        this.debugHud = getState(DebugHudState.class);
        // debugHud may be null here; cleanup() only terminates the counts when the HUD was found.
        counts.initialize(debugHud);
        counts.createView(COUNT_MODELS);

        this.factory = createFactory(app, session);

        AvatarState avatar = getState(AvatarState.class, true);
        this.avatarPos = avatar.createPositionReference();
        // The origin and the first bin filter are set before the containers start. The spawn
        // container then begins with the bin filter whenever the player position is already known.
        updateViewOrigin(avatarPos.get());

        spawned = new SpawnedContainer(ed);
        spawned.setFilter(positionFilter.getObject());
        spawned.start();
        bodies = new BodyContainer(ed);
        bodies.start();
    }

    /**
     *  Builds the factory that picks a model type by the shape name's type.
     *  Shapes of any other type are built from their physics shape by the
     *  default factory.
     */
    protected ModelFactory createFactory( Application app, GameSessionState session ) {
        JobState workers = getState(JobState.class, true);
        ShapeFactory<MBlockShape> shapes = session.getShapeFactory();

        TypeBasedModelFactory result = new TypeBasedModelFactory();
        SpatialFactory spatials = new SpatialFactory(session.getModelGeometryFactory(), session.getCarveIncludes());
        result.setDefaultFactory(new DefaultModelFactory(shapes, spatials, workers));
        result.registerFactory(TYPE_J3O, new J3oModelFactory(app.getAssetManager(), workers));

        // Loads a cell array by the string form of its id. A failed load is logged and yields null
        // instead of throwing.
        Function<CellArrayId, CellArray> cellStorage = id -> {
            try {
                return BlocksFileFormat.loadCellArray(String.valueOf(id));
            } catch( Exception e ) {
                log.warn("Error loading cells for:" + id, e);
                return null;
            }
        };
        VersionedReference<EntityId> avatarId = getState(AvatarState.class, true).createAvatarIdReference();
        result.registerFactory(TYPE_RIG, new RigModelFactory(shapes, app.getAssetManager(), avatarId,
                                                             cellStorage, workers));

        DestructibleSessionClientService destructibles
                = getState(ConnectionState.class, true).getService(DestructibleSessionClientService.class);
        result.registerFactory(TYPE_FAX, new FaxModelFactory(shapes, destructibles,
                                                             session.getModelGeometryFactory(),
                                                             session.getCarveIncludes(), workers, counts));

        result.registerFactory(TYPE_AXES, new DebugAxesFactory(createAxes()));
        return result;
    }

    /**
     *  One unit long red, green and blue bars along x, y and z.
     */
    protected Spatial createAxes() {
        Node axes = new Node("axes");
        axes.attachChild(createBar("x", new Vector3f(0.5f, 0.02f, 0.02f), ColorRGBA.Red));
        axes.attachChild(createBar("y", new Vector3f(0.02f, 0.5f, 0.02f), ColorRGBA.Green));
        axes.attachChild(createBar("z", new Vector3f(0.02f, 0.02f, 0.5f), ColorRGBA.Blue));
        return axes;
    }

    private Geometry createBar( String name, Vector3f extent, ColorRGBA color ) {
        // Box takes half extents and is centered on its geometry. A long bar with half extent 0.5
        // is therefore moved by 0.5 so it spans 0 to 1, while its thin sides stay centered on the
        // axis.
        Geometry geom = new Geometry("axis:" + name, new Box(extent.x, extent.y, extent.z));
        geom.setMaterial(GuiGlobals.getInstance().createMaterial(color, true).getMaterial());
        // Bars start at the origin
        geom.setLocalTranslation(extent.x > 0.1f ? extent.x : 0,
                                 extent.y > 0.1f ? extent.y : 0,
                                 extent.z > 0.1f ? extent.z : 0);
        return geom;
    }

    @Override
    protected void cleanup( Application app ) {
        // The containers stop first so no more views change. Temp views are released over a copy
        // because each release() removes the view from tempViews.
        spawned.stop();
        bodies.stop();
        for( TempView view : new ArrayList<>(tempViews) ) {
            view.release();
        }
        // Undelivered requests release their models, since no consumer will take them now.
        for( SpatialRequest request : spatialRequests ) {
            request.model.release();
        }
        spatialRequests.clear();
        if( debugHud != null ) {
            counts.terminate();
        }
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(objectRoot);
    }

    @Override
    protected void onDisable() {
        objectRoot.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // The origin and filter change before the containers update, so the containers' update
        // below already works with the new filter.
        if( avatarPos.update() ) {
            updateViewOrigin(avatarPos.get());
        }

        spawned.update();
        bodies.update();

        // A single time value for all views keeps the bodies in step with each other within one
        // frame.
        long t = time.getTime();
        for( ModelView view : views.values() ) {
            view.update(t);
        }
        for( TempView view : tempViews ) {
            view.update();
        }
        // A consumer may ask for another spatial, so iterate a copy
        for( SpatialRequest request : new ArrayList<>(spatialRequests) ) {
            // A delivered request is removed from the live list, not from the copy being iterated.
            if( request.deliver() ) {
                spatialRequests.remove(request);
            }
        }
        counts.updateCount(COUNT_MODELS, views.size());
    }

    /**
     *  Moves the object root's origin to the player's leaf cell and
     *  refilters the spawn positions when the player reaches another bin.
     */
    protected void updateViewOrigin( Vec3d pos ) {
        if( pos == null ) {
            return;
        }
        // Only x and z follow the player's leaf cell. y stays 0, so heights under objectRoot equal
        // world heights.
        Vec3i origin = GameConstants.LEAF_GRID.getContainingCell(pos).getWorldOrigin();
        viewOrigin.set(origin.x, 0, origin.z);

        Vec3i bin = binGrid.worldToCell(pos);
        // The filter is only rebuilt when the player crosses into another bin, not on every move
        // within the same bin.
        if( bin.equals(centerBin) ) {
            return;
        }
        centerBin = bin;
        positionFilter.setObject(createBinFilter(bin));
        // spawned is still null on the call from initialize(), which sets the filter itself right
        // afterwards.
        if( spawned != null ) {
            spawned.setFilter(positionFilter.getObject());
        }
    }

    @SuppressWarnings("unchecked")
    protected ComponentFilter<SpawnPosition> createBinFilter( Vec3i center ) {
        Vec3i spacing = binGrid.getSpacing();
        // A grid without y spacing has a single layer of bins. With binRadius 2 the filter then
        // covers 5 x 5 = 25 bins instead of 5 x 5 x 5 = 125.
        int yRadius = spacing.y == 0 ? 0 : binRadius;
        List<ComponentFilter<SpawnPosition>> bins = new ArrayList<>();
        for( int x = center.x - binRadius; x <= center.x + binRadius; x++ ) {
            for( int y = center.y - yRadius; y <= center.y + yRadius; y++ ) {
                for( int z = center.z - binRadius; z <= center.z + binRadius; z++ ) {
                    bins.add(SpawnPosition.binFilter(binGrid.cellToId(x, y, z)));
                }
            }
        }
        // An entity matches when its SpawnPosition lies in any of the listed bins.
        return Filters.or(SpawnPosition.class, bins.toArray(new ComponentFilter[bins.size()]));
    }

    protected Model createModel( EntityId entityId, ShapeInfo shapeInfo ) {
        String name = shapeInfo.getShapeName(ed);
        // Without a shape name no factory can be chosen, so null is returned and the caller
        // carries on without a model.
        if( name == null ) {
            log.warn("Shape has no name:" + shapeInfo + " for:" + entityId);
            return null;
        }
        Model model = factory.createModel(entityId, ShapeName.parse(name), shapeInfo);
        if( model == null ) {
            log.warn("No model factory for:" + name + " of:" + entityId);
        }
        return model;
    }

    protected void fireModelCreated( Model model ) {
        for( ModelListener l : listeners.getArray() ) {
            l.modelCreated(model);
        }
    }

    protected void fireModelReleased( Model model ) {
        for( ModelListener l : listeners.getArray() ) {
            l.modelReleased(model);
        }
    }

    /**
     *  Places a model at a world position and shows it once its spatial
     *  is in the scene.
     */
    protected void placeModel( Model model, Vec3d pos, Quatd rot ) {
        Vec3d relative = pos.subtract(viewOrigin);
        model.updateRelativePosition(relative.toVector3f(), rot.toQuaternion());
    }

    protected void attachSpatial( Model model ) {
        Spatial spatial = model.getSpatial();
        // A spatial that already has a parent is not attached again, for example one that
        // AbstractModel.updateSpatial() put in its predecessor's place.
        if( spatial != null && spatial.getParent() == null ) {
            objectRoot.attachChild(spatial);
        }
    }

    protected ModelView acquireView( EntityId id ) {
        ModelView view = views.get(id);
        if( view == null ) {
            view = new ModelView(id);
            views.put(id, view);
        }
        return view;
    }

    protected void releaseViewIfUnused( ModelView view ) {
        // The other container still uses this view, so the view and its model stay.
        if( view.spawn != null || view.body != null ) {
            return;
        }
        views.remove(view.entityId);
        view.release();
    }

    /**
     *  The model of one entity and where it is.
     */
    protected class ModelView {
        private final EntityId entityId;
        private String shapeText;
        private double scale;
        private ShapeName shapeName;
        private Model model;
        private Spatial spatial;
        private SpawnPosition spawn;
        private BodyPosition body;
        private Vec3d worldPos;
        private Quatd worldRot;

        public ModelView( EntityId entityId ) {
            this.entityId = entityId;
        }

        public void setShape( ShapeInfo shapeInfo ) {
            String text = shapeInfo.getShapeName(ed);
            // Same shape text and scale means the model is kept as is. The scale is compared
            // exactly as a double.
            if( model != null && Objects.equals(text, shapeText) && scale == shapeInfo.getScale() ) {
                return;
            }
            ShapeName name = text == null ? null : ShapeName.parse(text);
            // Whenever a model exists, its shapeName was parsed from non-null text, so shapeName
            // is not null here.
            if( model != null && name != null && scale == shapeInfo.getScale()
                && Objects.equals(name.getType(), shapeName.getType())
                && Objects.equals(name.getName(), shapeName.getName()) ) {
                // Same shape with other add-ons
                shapeText = text;
                shapeName = name;
                model.updateAddOns(name);
                return;
            }
            // Any other change rebuilds the model. The old model is released and announced before
            // the new one is created and announced, so listeners always see the release before the
            // creation.
            releaseModel();
            this.shapeText = text;
            this.shapeName = name;
            this.scale = shapeInfo.getScale();
            this.model = createModel(entityId, shapeInfo);
            // A null model, caused by a missing name or a missing factory, leaves the view without
            // a model. Each later setShape() then tries again.
            if( model != null ) {
                fireModelCreated(model);
            }
        }

        public void setSpawn( SpawnPosition spawn ) {
            this.spawn = spawn;
        }

        public void setBody( BodyPosition body ) {
            // The body is initialized once per BodyPosition object, not on every update of the
            // entity.
            if( body != null && body != this.body ) {
                body.initialize(entityId, 12);
            }
            this.body = body;
        }

        public void update( long t ) {
            if( model == null ) {
                return;
            }
            // A new spatial is attached, then positioned, and only then made visible, so it is not
            // shown at a stale place first.
            boolean newSpatial = model.getSpatial() != spatial;
            if( newSpatial ) {
                spatial = model.getSpatial();
                attachSpatial(model);
            }
            updatePosition(t);
            if( newSpatial ) {
                model.setVisible(true);
            }
        }

        protected void updatePosition( long t ) {
            Vec3d pos = null;
            Quatd rot = null;
            // A body frame for time t takes precedence. The spawn location is the fallback when
            // there is no body or no frame yet.
            if( body != null ) {
                ChildPositionTransition3d frame = body.getFrame(t);
                if( frame != null ) {
                    pos = frame.getPosition(t, true);
                    rot = frame.getRotation(t, true);
                }
            }
            if( pos == null && spawn != null ) {
                pos = spawn.getLocation();
                rot = spawn.getOrientation();
            }
            // With no position at all, the model and the last worldPos stay as they were.
            if( pos == null ) {
                return;
            }
            worldPos = pos;
            worldRot = rot;
            placeModel(model, pos, rot);
        }

        protected void releaseModel() {
            if( model == null ) {
                return;
            }
            // The spatial leaves the scene before release(), because AbstractModel.release()
            // leaves it attached. Clearing spatial makes the next model's spatial count as new in
            // update().
            model.removeFromParent();
            model.release();
            fireModelReleased(model);
            model = null;
            spatial = null;
        }

        public void release() {
            releaseModel();
        }
    }

    /**
     *  The objects placed in the world near the player.
     */
    private class SpawnedContainer extends EntityContainer<ModelView> {
        public SpawnedContainer( EntityData ed ) {
            super(ed, ShapeInfo.class, SpawnPosition.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        protected ModelView addObject( Entity e ) {
            // acquireView() returns the body container's view when one already exists, so both
            // containers share it.
            ModelView view = acquireView(e.getId());
            updateObject(view, e);
            return view;
        }

        @Override
        protected void updateObject( ModelView view, Entity e ) {
            view.setSpawn(e.get(SpawnPosition.class));
            view.setShape(e.get(ShapeInfo.class));
        }

        @Override
        protected void removeObject( ModelView view, Entity e ) {
            // Clearing the spawn lets releaseViewIfUnused() drop the view when no body holds it
            // either.
            view.setSpawn(null);
            releaseViewIfUnused(view);
        }
    }

    /**
     *  The moving bodies, wherever they are.
     */
    private class BodyContainer extends EntityContainer<ModelView> {
        public BodyContainer( EntityData ed ) {
            // No filter is set, so every entity with a ShapeInfo and a BodyPosition gets a model
            // wherever it is.
            super(ed, ShapeInfo.class, BodyPosition.class);
        }

        @Override
        protected ModelView addObject( Entity e ) {
            ModelView view = acquireView(e.getId());
            updateObject(view, e);
            return view;
        }

        @Override
        protected void updateObject( ModelView view, Entity e ) {
            view.setBody(e.get(BodyPosition.class));
            view.setShape(e.get(ShapeInfo.class));
        }

        @Override
        protected void removeObject( ModelView view, Entity e ) {
            view.setBody(null);
            releaseViewIfUnused(view);
        }
    }

    private class TempView implements TemporaryView {
        private Model model;
        private Spatial spatial;
        private Vec3d pos;
        private Quatd rot;

        public TempView( Model model ) {
            this.model = model;
        }

        @Override
        public void setWorldPosition( Vec3d position, Quatd rotation ) {
            // Copies are kept so the caller can go on changing its own vectors.
            this.pos = position.clone();
            this.rot = rotation.clone();
        }

        public void update() {
            boolean newSpatial = model.getSpatial() != spatial;
            if( newSpatial ) {
                spatial = model.getSpatial();
                attachSpatial(model);
            }
            // Nothing is placed until setWorldPosition() has been called at least once.
            if( pos != null ) {
                placeModel(model, pos, rot);
            }
            if( newSpatial ) {
                model.setVisible(true);
            }
        }

        @Override
        public void release() {
            // The view removes itself from tempViews, which is why cleanup() iterates over a copy.
            tempViews.remove(this);
            model.removeFromParent();
            model.release();
        }
    }

    private class SpatialRequest {
        private Model model;
        private Consumer<Spatial> consumer;

        public SpatialRequest( Model model, Consumer<Spatial> consumer ) {
            this.model = model;
            this.consumer = consumer;
        }

        /**
         *  Passes the spatial on once it exists, returns true when done.
         */
        public boolean deliver() {
            Spatial spatial = model.getSpatial();
            // While the spatial is still loading, the request stays in the list and is tried again
            // next frame.
            if( spatial == null ) {
                return false;
            }
            // Ends the model's own updates, the spatial now belongs to the consumer
            model.release();
            consumer.accept(spatial);
            return true;
        }
    }
}
