/*
 * Shows map-marker entities near the avatar as icons with name labels on a map layer, grouped into
 * per-type layers that can be toggled. A filtered EntityContainer turns each matching entity into
 * a Marker, and each Marker places itself under the MarkerLayer for its type, whose node hangs
 * under the shared markers layer root. Each frame, update rebuilds the filter when the avatar
 * changes tile or the map radius changes, then applies entity changes, repositions markers while
 * the map is enabled, and rebuilds the toggle panel once a new type has appeared. initialize must
 * run first, since it creates the container, layer, references and icon mesh that all later calls
 * use.
 */
package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.DefaultCheckboxModel;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.TileId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.ZenratiaConfig;
import zenratia.client.view.AvatarState;
import zenratia.es.MapMarker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapMarkerState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(MapMarkerState.class);

    private EntityData ed;
    private EntityId avatarId;
    private MapViewState map;

    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Double> mapRadiusRef;
    /**
     * Tile that held the avatar when the filter was last built, compared by id so moving within a
     * tile never rebuilds the filter.
     */
    private TileId centerId;

    private Label layersLabel;
    private Container layerToggles;
    /**
     * Starts true so the first update builds the toggle panel, and is set again whenever a new
     * marker type creates a layer.
     */
    private boolean layersInvalid = true;

    private Button cheat;

    private MarkerContainer markers;

    private MapRootComponent mapLayer;
    /**
     * Sorted by type name, so the layer checkboxes appear in alphabetical order.
     */
    private Map<String, MarkerLayer> markerLayers = new TreeMap<>();

    private ConcurrentLinkedQueue<Marker> dirty = new ConcurrentLinkedQueue<>();
    private Quad iconTemplate;
    /**
     * When true, the filter keeps only the tile restriction and drops the owner and town rules.
     */
    private boolean showAllMarkers;

    @Override
    protected void initialize( Application app ) {

        log.info("initialize()");

        ed = getState(GameSessionState.class).getEntityData();

        map = getState(MapViewState.class);
        log.info("map:" + map);

        GameSessionState gameSession = getState(GameSessionState.class, true);
        avatarId = gameSession.getGameSession().getAvatar();

        this.markers = new MarkerContainer(ed);

        mapLayer = new MapRootComponent("markers");
        map.addLayer(mapLayer);

        posRef = getState(AvatarState.class).createPositionReference();
        mapRadiusRef = map.getWorldRadiusRef();
        // Seeds the tile comparison used in update from the avatar's current position.
        centerId = TileId.fromWorld(posRef.get());

        // Icon quad centered on the origin
        float size = 2.0f;
        float sizeOver2 = size * 0.5f;
        iconTemplate = new Quad(size, size);
        // Replaces the Quad's default positions, which start at a corner, with ones spanning -1 to
        // 1, so scaling the icon grows it around the marker point instead of off to one side.
        iconTemplate.setBuffer(VertexBuffer.Type.Position, 3, new float[] {
            -sizeOver2, -sizeOver2, 0,
             sizeOver2, -sizeOver2, 0,
             sizeOver2, sizeOver2, 0,
            -sizeOver2, sizeOver2, 0 });

        layersLabel = new Label("Layers:");
        // The main axis is Y, so the label, the layer checkboxes and the button stack vertically.
        layerToggles = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.First));
        map.addRightPanel(layerToggles);

        cheat = new Button("Debug");
        // Flips the cheat flag and rebuilds the filter at once, which also swaps the button text.
        cheat.addClickCommands((source)->{
            showAllMarkers = !showAllMarkers;
            updateFilters();
        });

        // Read after the button exists, because updateFilters sets its text.
        this.showAllMarkers = ZenratiaConfig.getInstance().getStartupSetting("markers.cheat", false);

        updateFilters();
    }

    @Override
    protected void cleanup( Application app ) {
        log.info("cleanup()");
        map.removeRightPanel(layerToggles);
        map.removeLayer(mapLayer);
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // The container starts delivering matching entities only while the state is enabled.
        markers.start();
    }

    @Override
    protected void onDisable() {
        log.info("onDisable()");
        markers.stop();
    }

    @Override
    public void update( float tpf ) {

        boolean updateFilter = false;
        if( posRef.update() ) {
            TileId newId = TileId.fromWorld(posRef.get());
            // Comparing tile ids means only crossing into another tile forces a new filter.
            if( newId.getId() != centerId.getId() ) {
                centerId = newId;
                updateFilter = true;
            }
        }
        if( mapRadiusRef.update() ) {
            updateFilter = true;
        }
        if( updateFilter ) {
            updateFilters();
        }

        // Applies entity adds, changes and removals, which create, update or release Marker
        // objects through the container callbacks.
        markers.update();

        // Update the positions if necessary
        if( map.isEnabled() ) {
            // Positions are skipped while the map is hidden and catch up on the first frame after
            // it is shown again.
            updatePositions();
        }

        if( layersInvalid ) {
            updateLayers();
        }
    }

    protected void updateLayers() {

        // Rebuilt from scratch each time, in this order: the label, then the layers sorted by
        // type, then the cheat button last.
        layerToggles.clearChildren();

        layerToggles.addChild(layersLabel);
        for( MarkerLayer layer : markerLayers.values() ) {
            layerToggles.addChild(layer.checkbox);
        }

        layerToggles.addChild(cheat);

        layersInvalid = false;
    }

    protected void updateFilters() {
        log.info("updateFilters() tile:" + centerId + "  radius:" + mapRadiusRef.get());

        Vec3i center = centerId.getWorld(null);

        // The world radius is converted to whole tiles, and a radius under half a tile rounds to
        // 0, giving only the center tile. For example, 2.4 tile sizes rounds to 2, so size is 5
        // and the array holds 25 filters.
        int radius = (int)Math.round(mapRadiusRef.get() / TileId.SIZE);

        // Grab the tile ids of the current tile +/- radius in tiles.
        int size = radius * 2 + 1;
        log.info(" filter array size:" + (size * size));
        ComponentFilter[] filters = new ComponentFilter[size * size];
        int index = 0;

        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                // Steps a whole tile at a time on X and Z around the center tile, keeping Y at 0.
                Vec3i loc = center.add(x * TileId.SIZE, 0, z * TileId.SIZE);
                TileId neighbor = TileId.fromWorld(loc);

                filters[index++] = Filters.fieldEquals(MapMarker.class, "tileId", neighbor.getId());
            }
        }

        // Matches a marker whose tileId equals any tile in the square.
        ComponentFilter tileFilter = Filters.or(MapMarker.class, filters);

        ComponentFilter finalFilter = tileFilter;
        if( !showAllMarkers ) {
            cheat.setText("Enable Markers Cheat");

            // Players can see their own markers and unowned markers
            ComponentFilter<MapMarker> us = Filters.fieldEquals(MapMarker.class, "owner", avatarId);
            // A null owner selects unowned markers.
            ComponentFilter<MapMarker> empty = Filters.fieldEquals(MapMarker.class, "owner", null);

            // Players can always see towns
            int townId = ed.getStrings().getStringId("Town", false);
            ComponentFilter<MapMarker> towns = Filters.fieldEquals(MapMarker.class, "typeId", townId);

            // The result is the tile square AND (owned by this avatar OR unowned OR a town).
            finalFilter = Filters.and(MapMarker.class,
                                      tileFilter,
                                      Filters.or(MapMarker.class, us, empty, towns));
        } else {
            cheat.setText("Disable Markers Cheat");
        }


        // Replacing the filter lets the container add and release markers to match the new tile
        // set.
        markers.setFilter(finalFilter);

    }

    protected void updatePositions() {

        Vec3d worldCenter = posRef.get();
        double radius = mapRadiusRef.get();
        // Each marker needs to update its position
        double scale = mapLayer.getWorldToLocalScale();
        // Every marker gets the same center, radius and scale for this frame.
        for( Marker m : markers.getArray() ) {
            m.updatePosition(worldCenter, radius, scale);
        }
    }

    /**
     * Builds a new icon for a marker type. Any other type gets a blue round marker with label
     * scale 0.075 and geometry scale 1, while spawn, for example, gets a yellow icon four times
     * larger with label scale 0.4. Each call loads the texture and makes a new material and a
     * cloned mesh, so each marker owns its geometry.
     */
    protected Icon getIcon( String type ) {

        String image = "Interface/markers/marker-round.png";
        ColorRGBA color = ColorRGBA.Blue;
        float labelScale = 0.075f;
        float scale = 1;

        if( "spawn".equals(type) ) {
            color = new ColorRGBA(0.8f, 0.8f, 0.2f, 1);
            labelScale = 0.4f;
            scale = 4;
        } else if( "claim".equals(type) ) {
            color = new ColorRGBA(0.8f, 0.7f, 0.2f, 1);
            labelScale = 0.1f;
        } else if( "dungeon-entrance".equals(type) ) {
            color = new ColorRGBA(0.8f, 0.2f, 0.2f, 1);
            labelScale = 0.025f;
        } else if( "quest-area".equals(type) ) {
            image = "Interface/markers/drawn-ring.png";
            labelScale = 0.0125f;
            color = new ColorRGBA(0.6f, 0.5f, 0.5f, 1);
        }

        Texture tex = getApplication().getAssetManager().loadTexture(image);
        GuiMaterial mat = GuiGlobals.getInstance().createMaterial(color, false);
        mat.setTexture(tex);
        Mesh m = iconTemplate.clone();
        Geometry g = new Geometry(type, m);
        Material mat2 = mat.getMaterial();
        // Alpha blending lets the texture's transparent pixels show the map beneath.
        mat2.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        g.setMaterial(mat2);

        g.setLocalScale(scale);

        // Wrap the geometry in a holder node so the holder can be scaled separately
        Node holder = new Node(type + ":holder");
        holder.attachChild(g);

        return new Icon(holder, labelScale);
    }

    /**
     * With create false, an unknown type returns null. With create true, the type gets a new
     * visible layer and the toggle panel is flagged for a rebuild.
     */
    protected MarkerLayer getMarkerLayer( String type, boolean create ) {
        MarkerLayer result = markerLayers.get(type);
        if( result == null && create ) {
            result = new MarkerLayer(type, true);
            markerLayers.put(type, result);
            layersInvalid = true;
        }
        return result;
    }


    private class MarkerType {


    }


    /**
     * Pairs an icon's scene spatial with the factor its label is scaled by relative to the icon.
     */
    private class Icon {
        Spatial spatial;
        float labelScale;

        public Icon( Spatial spatial, float labelScale ) {
            this.spatial = spatial;
            this.labelScale = labelScale;
        }
    }

    /**
     * One displayed marker entity: a node holding the label and the icon, placed under the root of
     * its type's MarkerLayer.
     */
    private class Marker {

        private Entity entity;
        private MapMarker info;
        private String type;
        private Node node;
        private Label label;
        private Icon icon;
        private Vec3d pos;
        private Quatd orientation;

        public Marker( Entity entity ) {
            this.entity = entity;
            node = new Node("marker:" + entity.getId());
            // The placeholder text is replaced by the entity name on the first update.
            label = new Label("NA", new ElementId("map.marker.label"));
            node.attachChild(label);
        }

        public void update( Entity entity ) {

            // The container is built over MapMarker, Name and SpawnPosition, so the entities it
            // delivers carry these components.
            pos = entity.get(SpawnPosition.class).getLocation();
            orientation = entity.get(SpawnPosition.class).getOrientation();

            String name = entity.get(Name.class).getName();
            // The label is reset and recentred, by half its width, only when the name actually
            // changes.
            if( !Objects.equals(name, label.getText()) ) {
                this.label.setText(name);
                Vector3f size = this.label.getSize();
                this.label.setLocalTranslation(-size.x * 0.5f, 0, 0);
            }

            this.info = entity.get(MapMarker.class);

            updateType(info.getTypeName(ed));
        }

        protected void updateType( String type ) {
            // When the type is unchanged, the icon and layer are kept as they are.
            if( Objects.equals(this.type, type) ) {
                return;
            }
            // The old icon and layer membership go first, so a marker whose type changes never
            // sits in two layers at once.
            if( icon != null ) {
                icon.spatial.removeFromParent();
            }

            if( this.type != null ) {
                // Remove it from its marker layer
                MarkerLayer layer = getMarkerLayer(this.type, false);
                if( layer != null ) {
                    layer.removeMarker(this);
                }
            }

            this.type = type;
            this.icon = getIcon(type);
            this.node.attachChild(icon.spatial);

            // Add it to the correct layer
            getMarkerLayer(type, true).addMarker(this);
        }

        public void updatePosition( Vec3d worldCenter, double radius, double worldToLocalScale ) {
            if( pos == null )
                return;

            // Example: pos (100,0,50), center (0,0,0), scale 0.01 gives (1,0,0.5), placed at (1,
            // -0.5, 10), so world +Z maps downward on the map.
            Vec3d loc = pos.subtract(worldCenter);
            loc.multLocal(worldToLocalScale);

            node.setLocalTranslation((float)loc.x, (float)-loc.z, 10);

            // Example: size 2, scale 0.01 and icon label factor 0.075 give a label scale of 0.0015
            // and an icon scale of 0.02. The label is capped at 2 when zoomed in far.
            double labelScale = info.getSize() * worldToLocalScale * icon.labelScale;
            double iconScale = info.getSize() * worldToLocalScale;
            if( labelScale > 2 )
                labelScale = 2;

            Vector3f labelSize = this.label.getSize();
            float labelWidth;
            if( icon != null ) {
                // Half the scaled label width, used both to centre the label and for the edge
                // tests below.
                labelWidth = (float)(labelSize.x * labelScale * 0.5f);
            } else {
                labelWidth = (float)(labelSize.x * worldToLocalScale * 0.5f);
            }
            label.setLocalTranslation(-labelWidth, 0, 0);

            if( icon != null ) {
                label.setLocalScale((float)labelScale);
                icon.spatial.setLocalScale((float)iconScale);
            } else {
                label.setLocalScale((float)worldToLocalScale);
            }

            Vector3f v = node.getLocalTranslation();
            boolean labelOnScreen = true;
            boolean iconOnScreen = true;

            // radius of a circle that extends to the edges of
            // the map in all directions
            float viewRadius = mapLayer.getLayerSize().x * 0.5f;

            // On X the label and icon are tested separately, so near an edge the wider label can
            // hide while the icon stays. Example: with viewRadius 200, x 190 and labelWidth 20,
            // the label is hidden and the icon is shown. On Y both hide together.
            if( v.x - labelWidth < -viewRadius ) {
                labelOnScreen = false;
            }
            if( v.x < -viewRadius ) {
                iconOnScreen = false;
            }
            if( v.x + labelWidth > viewRadius ) {
                labelOnScreen = false;
            }
            if( v.x > viewRadius ) {
                iconOnScreen = false;
            }

            if( v.y < -viewRadius ) {
                iconOnScreen = labelOnScreen = false;
            }
            if( v.y > viewRadius ) {
                iconOnScreen = labelOnScreen = false;
            }

            if( labelOnScreen ) {
                label.setCullHint(Spatial.CullHint.Inherit);
            } else {
                // CullHint.Always hides the spatial without detaching it, and Inherit restores
                // normal visibility.
                label.setCullHint(Spatial.CullHint.Always);
            }
            if( iconOnScreen ) {
                icon.spatial.setCullHint(Spatial.CullHint.Inherit);
            } else {
                icon.spatial.setCullHint(Spatial.CullHint.Always);
            }
        }

        /**
         * Called when the entity leaves the filter. It detaches the node and leaves the layer so
         * that layer's count drops.
         */
        public void release() {

            // Remove from the scene
            node.removeFromParent();

            // Remove from our layer
            if( type != null ) {
                // Remove it from its marker layer
                MarkerLayer layer = getMarkerLayer(type, false);
                if( layer != null ) {
                    layer.removeMarker(this);
                }
            }
        }
    }

    /**
     * Serves as its own checkbox model, so checking or unchecking attaches or detaches this type's
     * root node under the markers layer.
     */
    private class MarkerLayer extends DefaultCheckboxModel {

        private String type;
        private boolean visible;
        private Node root;
        private List<Marker> list = new ArrayList<>();
        private Checkbox checkbox;

        public MarkerLayer( String type, boolean visible ) {
            this.type = type;
            this.visible = visible;
            this.root = new Node("layer:" + type);
            // Attaches to mapLayer, so layers can only be built after initialize has created it.
            resetVisible();

            this.checkbox = new Checkbox(type + " (0)", this);
            // Calls super so the model's checked state matches without going through the override
            // that changes visibility.
            super.setChecked(visible);
        }

        protected void resetLabel() {
            checkbox.setText(type + " (" + list.size() + ")");
        }

        @Override
        public void setChecked( boolean b ) {
            super.setChecked(b);
            setVisible(b);
        }

        public void setVisible( boolean f ) {
            // An unchanged value returns early, avoiding a redundant attach or detach.
            if( visible == f ) {
                return;
            }
            this.visible = f;
            resetVisible();
        }

        protected void resetVisible() {
            if( visible ) {
                mapLayer.getLayerRoot().attachChild(root);
            } else {
                root.removeFromParent();
            }
        }

        public void addMarker( Marker marker ) {
            list.add(marker);
            root.attachChild(marker.node);
            resetLabel();
        }

        public void removeMarker( Marker marker ) {
            // The label is refreshed only if the marker was actually in the list, so a repeated
            // removal changes nothing.
            if( list.remove(marker) ) {
                root.detachChild(marker.node);
                resetLabel();
            }
        }
    }

    /**
     * Tracks entities that have MapMarker, Name and SpawnPosition and pass the current filter, and
     * maps their add, change and removal to Marker creation, update and release.
     */
    private class MarkerContainer extends EntityContainer<Marker> {

        public MarkerContainer( EntityData ed ) {
            super(ed, MapMarker.class, Name.class, SpawnPosition.class);
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter(filter);
        }

        @Override
        public Marker[] getArray() {
            return super.getArray();
        }

        @Override
        protected Marker addObject( Entity e ) {
            Marker result = new Marker(e);
            // Runs update right away, so a new marker has its position, label, icon and layer
            // before it is first positioned.
            updateObject(result, e);
            return result;
        }

        @Override
        protected void updateObject( Marker object, Entity e ) {
            object.update(e);
        }

        @Override
        protected void removeObject( Marker object, Entity e ) {
            object.release();
        }


    }
}
