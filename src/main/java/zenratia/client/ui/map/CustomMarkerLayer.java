/*
 * Renders the player's own custom map markers on the map tool and handles creating, editing,
 * moving and deleting them. A MarkerContainer tracks marker entities owned by the avatar and
 * limited to the visible tiles. It turns each entity into a Marker, whose scene node hangs under
 * this layer's root. update() refreshes the tile filter, applies entity changes and repositions
 * markers whose map point changed. Clicks open the shared editor, whose callbacks send create,
 * update or delete actions through GameSession.runAction. A right-drag moves a marker locally and
 * then sends a move action. Picked spatials map back to entities through the "oid" user data on
 * each Marker node.
 */
package zenratia.client.ui.map;

import com.jme3.input.MouseInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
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
import com.simsilica.es.EntityCriteria;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import java.util.List;
import java.util.Objects;

import zenratia.es.CustomMapMarker;
import zenratia.es.OwnedBy;
import zenratia.net.GameSession;
import zenratia.shape.IconName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A layer that renders custom markers and also handles
 *  their creation/editing.
 */
public class CustomMarkerLayer extends DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(CustomMarkerLayer.class);

    private GameSession gameSession;
    private EntityData ed;

    /**
     * Provides the tool root, map root, map points, icons, view radius and map-open state that
     * this layer uses.
     */
    private MapToolState parent;
    /**
     * Parent of every marker node; moving it one unit in z keeps markers in front of the map.
     */
    private Node root;

    private EntityId avatarId;
    private MarkerContainer markers;

    /**
     * Checked every update() so the marker filter follows the map's visible tiles.
     */
    private VersionedReference<List<TileId>> visibleTilesRef;

    // UI support
    private EntityId dragging;
    /**
     * The dragged marker's own MapPoint, moved directly during a drag so the marker follows the
     * mouse before any entity change arrives.
     */
    private MapPoint draggedLocation;
    /**
     * Marker position minus drag start, so the grab point stays under the cursor. For example, a
     * marker at (10,0,5) grabbed at (9,0,5) gives (1,0,0), and a drag end of (20,0,5) places it at
     * (21,0,5).
     */
    private Vec3d dragOffset;

    /**
     * Built lazily by getEditor() and reused for every create and edit.
     */
    private CustomMapMarkerEditor editor;

    // For marker tool tips
    private Label helpText;

    public CustomMarkerLayer( GameSession gameSession, EntityData ed, MapToolState parent ) {
        this.gameSession = gameSession;
        this.ed = ed;
        this.parent = parent;

        // For rendering our marker nodes
        this.root = new Node("customMarkerRoot");

        // The player's avatar id
        this.avatarId = gameSession.getAvatar();

        // Move it slightly in front of the map root
        root.move(0, 0, 1);

        // And make sure it stays inside the tool root
        parent.getToolRoot().attachChild(root);

        this.visibleTilesRef = parent.createVisibleTilesRef();

        this.markers = new MarkerContainer(avatarId, ed);
        // Seeds the filter before start(), so the first query already covers the current tiles.
        markers.setVisibleTiles(visibleTilesRef.get());

        helpText = new Label("Marker tool tips:\nLeft Mouse: Create\nRight Mouse: Move", new ElementId("help.tips.label"));
    }

    /**
     * Lazily builds the single editor with the parent's icon list; later calls return the same
     * instance.
     */
    protected CustomMapMarkerEditor getEditor() {
        if( editor != null ) {
            return editor;
        }
        editor = new CustomMapMarkerEditor(getToolId(), parent.getIcons().getIcons());
        return editor;
    }

    @Override
    protected void onActivate() {
        // Shows the tool tips in the parent's layer-editor slot while this layer is active;
        // onDeactivate() clears it.
        parent.setLayerEditor(helpText);
    }

    @Override
    protected void onDeactivate() {
        parent.setLayerEditor(null);
    }

    @Override
    public EntityId getEntityIdForCollision( Spatial collision ) {
        // Returns an id only for spatials under a marker the container currently holds.
        Marker m = getMarker(collision);
        return m == null ? null : m.entity.getId();
    }

    @Override
    public void start() {
        markers.start();
    }

    @Override
    public void update() {
        // An editor left open closes with the map
        if( editor != null && !parent.isMapOpen() ) {
            // Runs on every update while the map is closed; the editor stays cached for the next
            // use.
            editor.removeFromParent();
        }

        // The filter is rebuilt only when the visible tile list has a new version.
        if( visibleTilesRef.update() ) {
            markers.setVisibleTiles(visibleTilesRef.get());
        }

        // Applies entity additions, changes and removals through addObject, updateObject and
        // removeObject. Each marker then moves if its MapPoint changed, for example from panning
        // or a drag.
        markers.update();
        for( Marker m : markers.getArray() ) {
            m.updatePosition();
        }
    }

    @Override
    public void stop() {

        markers.stop();
    }

    /**
     * Builds a new component from the form. Its tile id is derived from the world position so the
     * tile filter in MarkerContainer can match it.
     */
    protected void doCreate( CustomMapMarkerEditor editor ) {
        log.info("doCreate()");
        Vec3d world = editor.getWorld();

        CustomMapMarker cm = new CustomMapMarker(editor.getIcon().getIconId(), editor.getMarkerSize(),
                                                 editor.getPinSize(), TileId.fromWorld(world).getId());

        // Sends the component, name and world position with a trailing 0 as the tool's "create"
        // action.
        gameSession.runAction(getToolId(), "create", cm, editor.getName(), world, 0 );
    }

    /**
     * Same as doCreate but sends "update" with the edited entity's id first.
     */
    protected void doUpdate( CustomMapMarkerEditor editor ) {
        log.info("doUpdate()");
        Vec3d world = editor.getWorld();
        CustomMapMarker cm = new CustomMapMarker(editor.getIcon().getIconId(), editor.getMarkerSize(),
                                                 editor.getPinSize(), TileId.fromWorld(world).getId());

        gameSession.runAction(getToolId(), "update", editor.getEditing(), cm, editor.getName(), world, 0 );
    }

    protected void doDelete( CustomMapMarkerEditor editor ) {
        log.info("doDelete()");
        // Only the edited entity's id is sent.
        gameSession.runAction(getToolId(), "delete", editor.getEditing());
    }

    @Override
    public void click( int button, Vec3d world, Spatial collision ) {

        // Null when the click missed every marker node.
        EntityId id = getEntityId(collision);
        if( button == MouseInput.BUTTON_LEFT ) {
            if( id == null ) {
                // Clicking on an empty spot creates a new marker
                log.info("create:" + world);
                // Centered before create() shows the popup.
                GuiGlobals.getInstance().getPopupState().centerInGui(getEditor());
                getEditor().create(getToolId(), world, this::doCreate);
            } else {
                log.info("edit:" + world);
                // The picked id can belong to an entity the container no longer holds; then
                // nothing opens.
                Marker marker = markers.getObject(id);
                if( marker != null ) {
                    GuiGlobals.getInstance().getPopupState().centerInGui(getEditor());
                    getEditor().edit(getToolId(), marker.entity, this::doUpdate, this::doDelete);
                }
            }
        }
    }

    @Override
    public void startDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        // Cleared first so a drag that doesn't start on a marker never moves one left over from
        // earlier.
        draggedLocation = null;

        EntityId id = getEntityId(collision);
        if( id == null ) {
            // Not one of our markers
            return;
        }

        Marker marker = markers.getObject(id);
        if( marker == null ) {
            return;
        }

        // Only the right button starts a move; other buttons on a marker do nothing here.
        if( button == MouseInput.BUTTON_RIGHT ) {
            // Move location
            dragging = id;
            draggedLocation = marker.location;
            dragOffset = draggedLocation.getWorld().subtract(start);
        }
    }

    @Override
    public void endDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        // Stops drag() from moving the local point any further.
        draggedLocation = null;

        // Null when the drag did not start on a marker with the right button.
        if( dragging == null ) {
            return;
        }
        // else we need to update the entity
        log.info("Need to update entity:" + dragging);
        // Sends the final position with the same offset used during the drag, so the sent point
        // matches what was shown.
        gameSession.runAction(getToolId(), "move", dragging, end.add(dragOffset));
        dragging = null;
    }

    @Override
    public void drag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        if( draggedLocation != null ) {
            draggedLocation.setWorld(end.add(dragOffset));
        }
    }

    /**
     * Walks up the parents to the first spatial with Long "oid" user data. It stops at this
     * layer's root or the map root, so nodes above the markers are never matched.
     */
    protected EntityId getEntityId( Spatial spatial ) {

        // Walk up until we find a node that has an oid
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            if( s == root || s == parent.getMapRoot() ) {
                return null;
            }
            Long id = s.getUserData("oid");
            if( id != null ) {
                return new EntityId(id);
            }
        }
        return null;
    }

    protected Marker getMarker( Spatial collision ) {

        EntityId hit = getEntityId(collision);
        if( hit == null ) {
            return null;
        }
        return markers.getObject(hit);
    }

    /**
     * Builds a textured quad for an icon name, which gives an image resource and optionally a cell
     * of an 8x8 grid.
     */
    protected Geometry createIcon( String icon ) {

        IconName iconName = IconName.parse(icon);
        String resource = iconName.getImageName();
        // White, so the texture's own colors show.
        ColorRGBA color = ColorRGBA.White;

        Texture texture = GuiGlobals.getInstance().loadTexture(resource, false, false);

        // Start with an unlit colored material
        GuiMaterial material = GuiGlobals.getInstance().createMaterial(color, false);

        // Then add in the texture
        material.setTexture(texture);

        float iconSize = 2f;
        float halfSize = iconSize * 0.5f;
        Mesh quad = new Quad(iconSize, iconSize);
        // Replaces the quad's corner-based positions with ones centered on the origin, so the icon
        // sits on the marker point and scales around it.
        quad.setBuffer(VertexBuffer.Type.Position, 3,
                       new float[] {
                           -halfSize, -halfSize, 0,
                           halfSize, -halfSize, 0,
                           halfSize, halfSize, 0,
                           -halfSize, halfSize, 0
                       });

        // Desired tex coords depend on if we are using a cell of an
        // 8x8 grid or the whole image.
        if( iconName.getX() != null && iconName.getY() != null ) {
            // Cell (3,5), for example, maps to u 0.375 to 0.5 and v 0.625 to 0.75.
            float x = iconName.getX() / 8f;
            float y = iconName.getY() / 8f;
            float cellSize = 1f/8f;
            quad.setBuffer(VertexBuffer.Type.TexCoord, 2,
                           new float[] {
                               x, y,
                               x + cellSize, y,
                               x + cellSize, y + cellSize,
                               x, y + cellSize
                           });
        } else {
            // The normal thing...
            quad.setBuffer(VertexBuffer.Type.TexCoord, 2,
                           new float[] {
                               0, 0,
                               1, 0,
                               1, 1,
                               0, 1
                           });
        }

        // Needed after replacing the position buffer so the bounds match the centered quad for
        // culling and picking.
        quad.updateBound();
        Geometry geom = new Geometry(icon, quad);

        // Give it an appropriate render state
        Material mat = material.getMaterial();
        // Alpha blending lets transparent parts of the icon show the map beneath.
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        geom.setMaterial(mat);

        return geom;
    }

    /**
     * One marker entity's scene node, holding its icon geometry and name label, placed at the view
     * coordinates of its MapPoint.
     */
    private class Marker {

        private Entity entity;
        private CustomMapMarker info;

        private String iconName;
        private Node node;
        private Label label;
        private MapPoint location;
        private VersionedReference<MapPoint> locationRef;
        private Quatd orientation;

        private Geometry icon;
        private double iconScale = 1;
        private double labelScale = 1 * 0.075;

        public Marker( Entity entity ) {

            this.entity = entity;
            this.node = new Node("marker:" + entity.getId());
            // Links picking back to this entity through getEntityId().
            node.setUserData("oid", entity.getId().getId());

            // Placeholder text; updateData() replaces it with the entity's name.
            label = new Label("Testing a longer string.", new ElementId("map.marker.label"));
            node.attachChild(label);

            // Starts at the origin until updateData() sets the real world position; locationRef
            // notices each change.
            this.location = parent.createMapPoint(new Vec3d());
            this.locationRef = location.createReference();

            root.attachChild(node);
        }

        public void updatePosition() {
            if( locationRef.update() ) {
                resetLocation();
            }
        }

        /**
         * Called by the container on add and on each entity change. The criteria guarantee
         * SpawnPosition, CustomMapMarker and Name are present.
         */
        public void updateData() {

            SpawnPosition sp = entity.get(SpawnPosition.class);
            location.setWorld(sp.getLocation());
            orientation = sp.getOrientation();

            // Must be set before updateIcon(), because resetLocation() reads the sizes from it.
            info = entity.get(CustomMapMarker.class);
            updateIcon(info.getIconName(ed));

            // Update the name as needed
            String name = entity.get(Name.class).getName();
            if( !Objects.equals(name, label.getText()) ) {
                label.setText(name);
                // Resized to the new text's preferred size, then re-centered over the icon.
                label.setSize(label.getPreferredSize());
                resetLabelPosition();
            }
        }

        protected void updateIcon( String iconName ) {
            // Skips the rebuild when the icon name is unchanged.
            if( Objects.equals(this.iconName, iconName) ) {
                return;
            }
            if( icon != null ) {
                icon.removeFromParent();
            }
            this.iconName = iconName;

            icon = createIcon(iconName);
            node.attachChild(icon);

            // Scales and positions the new geometry immediately, without waiting for a location
            // change.
            resetLocation();
        }

        /**
         * Places the node and scales its parts. For example, size 16 at a view scale of 0.1 gives
         * 1.6, raised to a pin size of 4. The label scale is 0.075 of the icon scale capped at 2,
         * so an icon scale of 40 gives 3, capped to 2.
         */
        protected void resetLocation() {
            node.setLocalTranslation(location.getView());

            double guiScale = location.getWorldToViewScale();
            this.iconScale = info.getSize() * guiScale;
            iconScale = Math.max(iconScale, info.getPinSize());

            if( icon != null ) {
                icon.setLocalScale((float)iconScale);
            }

            this.labelScale = iconScale * 0.075;
            if( labelScale > 2 ) {
                labelScale = 2;
            }
            label.setLocalScale((float)labelScale);

            // Must follow the labelScale change, since the offset uses it.
            resetLabelPosition();

            Vector3f size = label.getSize();
            // Half the label's scaled width, in the node's parent coordinates.
            float labelExtent = (float)(size.x * labelScale * 0.5);

            // Figure out which - if any - parts of the marker should be
            // visible in view coords.
            Vector3f v = node.getLocalTranslation();
            boolean labelVisible = true;
            boolean iconVisible = true;
            // Positions are tested against a box of plus or minus this radius. The icon is tested
            // by its center, and the label by its center plus or minus half its width.
            Vector2f viewRadius = parent.getViewRadius();

            // Is the label touching the left edge?
            if( v.x - labelExtent < -viewRadius.x ) {
                labelVisible = false;
            }

            // Is the icon touching the left edge?
            if( v.x < -viewRadius.x ) {
                iconVisible = false;
            }

            // Is the label touching the right edge?
            if( v.x + labelExtent > viewRadius.x ) {
                labelVisible = false;
            }

            // Is the icon touching the right edge?
            if( v.x  > viewRadius.x ) {
                iconVisible = false;
            }

            // Is either part touching the top or the bottom
            if( v.y < -viewRadius.y ) {
                labelVisible = false;
                iconVisible = false;
            }
            if( v.y > viewRadius.y ) {
                labelVisible = false;
                iconVisible = false;
            }

            if( labelVisible ) {
                // Inherit lets normal culling apply; Always hides the part.
                label.setCullHint(Spatial.CullHint.Inherit);
            } else {
                label.setCullHint(Spatial.CullHint.Always);
            }

            if( iconVisible ) {
                icon.setCullHint(Spatial.CullHint.Inherit);
            } else {
                icon.setCullHint(Spatial.CullHint.Always);
            }
        }

        protected void resetLabelPosition() {

            // Label has to be moved manually relative to icon
            Vector3f size = label.getSize();
            float labelExtent = (float)(size.x * labelScale * 0.5);
            label.setLocalTranslation(-labelExtent, 0, 0);
        }

        public void release() {
            // Detaching the node removes its icon and label with it.
            node.removeFromParent();
        }

        @Override
        public String toString() {
            return "Marker[entity:" + entity + ", name:" + label.getText() + "]";
        }
    }

    /**
     * Matches only entities with CustomMapMarker, Name and SpawnPosition, owned by the player's
     * avatar.
     */
    private class MarkerContainer extends EntityContainer<Marker> {

        public MarkerContainer( EntityId avatarId, EntityData ed ) {
            super(ed,
                  new EntityCriteria()
                      .add(CustomMapMarker.class)
                      .add(Name.class)
                      .add(SpawnPosition.class)
                      .add(OwnedBy.filter(avatarId)));
        }

        /**
         * Replaces only the CustomMapMarker filter, so the OwnedBy filter stays in place;
         * setCriteria() applies the change.
         */
        public void setVisibleTiles( List<TileId> tiles ) {

            EntityCriteria criteria = getCriteria();
            if( tiles.isEmpty() ) {

                // A filter that always returns false since we don't know what tiles
                // to show.
                ComponentFilter filter1 = Filters.fieldEquals(CustomMapMarker.class, "tileId", 0);
                ComponentFilter filter2 = Filters.fieldEquals(CustomMapMarker.class, "tileId", 1);
                // A tileId can't equal both 0 and 1, so this AND matches nothing.
                criteria.setFilter(CustomMapMarker.class, Filters.and(CustomMapMarker.class, filter1, filter2));
                setCriteria(criteria);
                return;
            }

            // Else make an 'or' filter that will filter to only the given tile ids.
            ComponentFilter[] filters = new ComponentFilter[tiles.size()];
            int index = 0;
            for( TileId id : tiles ) {
                filters[index++] = Filters.fieldEquals(CustomMapMarker.class, "tileId", id.getId());
            }
            criteria.setFilter(CustomMapMarker.class, Filters.or(CustomMapMarker.class, filters));
            setCriteria(criteria);
        }

        @Override
        public Marker[] getArray() {
            // Re-declared public so the layer's update() can iterate the markers.
            return super.getArray();
        }

        @Override
        protected Marker addObject( Entity entity ) {
            Marker result = new Marker(entity);
            // The constructor only attaches a placeholder node; updateObject() loads the position,
            // icon and name.
            updateObject(result, entity);
            return result;
        }

        @Override
        protected void updateObject( Marker marker, Entity entity ) {
            marker.updateData();
        }

        @Override
        protected void removeObject( Marker marker, Entity entity ) {
            // Detaches the marker's node from the layer root.
            marker.release();
        }
    }

}
