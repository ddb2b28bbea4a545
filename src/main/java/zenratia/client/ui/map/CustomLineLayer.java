/*
 * Map tool layer that shows the lines owned by the player's avatar as quads under its own root,
 * and lets the user create, select, move and edit them. LineContainer keeps one LineView per
 * matching entity, filtered by the map's currently visible tiles. update() refreshes the container
 * and then refits each view whose end points changed. Hovering selects a line and shows a
 * LineWidget with draggable ends. A left drag builds a widget for a new line, and a right drag
 * moves a widget end. endDrag then sends a "move" or "create" action through the game session, and
 * the editor's delete callback sends "delete". start() begins the container and stop() ends it.
 */
package zenratia.client.ui.map;

import com.jme3.asset.AssetManager;
import com.jme3.input.MouseInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityCriteria;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

import java.util.List;
import java.util.Objects;

import zenratia.es.CustomMapLine;
import zenratia.es.OwnedBy;
import zenratia.net.GameSession;
import zenratia.shape.IconName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a list of the custom lines that the
 *  client has visible.
 *
 */
public class CustomLineLayer extends DefaultMapToolLayer {

    static Logger log = LoggerFactory.getLogger(CustomLineLayer.class);

    private GameSession gameSession;
    private EntityData ed;
    private MapToolState parent;
    private AssetManager assets;
    private Node root;
    private EntityId avatarId;
    /**
     * updateViewPort sets this in place rather than replacing it, so it stays the same object that
     * line materials and widgets were given.
     */
    private Vector2f clipRadius = new Vector2f(100, 100);
    private LineContainer lines;
    private VersionedReference<List<TileId>> visibleTilesRef;
    private LineWidget lineWidget;
    /**
     * The widget end that follows the mouse during a drag, or null when the drag moves nothing.
     */
    private MapPoint draggedEnd;
    /**
     * Gap between the grabbed end and the cursor, so the end keeps its distance instead of jumping
     * under the cursor.
     */
    private Vec3d dragOffset;
    /**
     * The line last hovered. Clicks and endDrag act on it.
     */
    private LineView selected;

    private CustomMapLineEditor editor;
    private Label helpText;

    public CustomLineLayer( GameSession gameSession, EntityData ed, MapToolState parent, AssetManager assets ) {
        this.gameSession = gameSession;
        this.ed = ed;
        this.parent = parent;
        this.avatarId = gameSession.getAvatar();
        this.root = new Node("customLineRoot");
        this.assets = assets;

        // Move it out of the plane of the other layers
        root.move(0, 0, 0.5f);

        // We need to attach the root to the parent tool node
        parent.getToolRoot().attachChild(root);

        // The constructor applies the current tile list once, so the container is already filtered
        // when start() runs.
        this.visibleTilesRef = parent.createVisibleTilesRef();
        this.lines = new LineContainer(avatarId, ed);

        // Force set the visible tiles
        lines.setVisibleTiles(visibleTilesRef.get());

        this.helpText = new Label("Line tool tips:\nLeft Mouse: Create\nRight Mouse: Move", new ElementId("help.tips.label"));
    }

    /**
     * Created on first use and reused for every later edit.
     */
    protected CustomMapLineEditor getEditor() {
        if( editor != null ) {
            return editor;
        }
        editor = new CustomMapLineEditor(getToolId());
        return editor;
    }

    @Override
    public EntityId getEntityIdForCollision( Spatial collision ) {
        LineView v = getLineView(collision);
        return v == null ? null : v.entity.getId();
    }

    @Override
    protected void onActivate() {
        parent.setLayerEditor(helpText);
    }

    @Override
    protected void onDeactivate() {
        parent.setLayerEditor(null);
    }

    @Override
    public void updateViewPort( Vector2f viewRadius ) {
        clipRadius.set(viewRadius);
    }

    @Override
    public void start() {
        lines.start();
    }

    @Override
    public void update() {
        // An editor left open closes with the map
        if( editor != null && !parent.isMapOpen() ) {
            // An open editor popup is removed whenever the map is closed.
            editor.removeFromParent();
        }

        if( visibleTilesRef.update() ) {
            // The container's filter is rebuilt only when the visible tile list has changed.
            lines.setVisibleTiles(visibleTilesRef.get());
        }

        lines.update();

        // Update all of the view adaptors
        for( LineView v : lines.getArray() ) {
            // Each view rebuilds its quad only if one of its end points reported a change.
            v.updatePosition();
        }
    }

    @Override
    public void stop() {
        lines.stop();
    }

    @Override
    public void hover( Vec3d world, Spatial collision ) {
        // See if we're also over our custom line widget
        if( collision.hasAncestor(lineWidget) ) {
            // Hovering the widget keeps the current selection; otherwise setSelected(null) would
            // remove the widget whose ends the user wants to grab.
            return;
        }

        // Hovering anything that is not a line gives null, which clears the selection and its
        // widget.
        setSelected(getLineView(collision));
    }

    @Override
    public void click( int button, Vec3d world, Spatial collision ) {
        // Clicks only act on a hovered line, and only a left click does anything.
        if( selected == null ) {
            return;
        }

        if( button == MouseInput.BUTTON_LEFT ) {

            // Edit it
            log.info("edit:" + selected);
            GuiGlobals.getInstance().getPopupState().centerInGui(getEditor());
            // The editor gets update and delete callbacks; of these, only delete sends an action.
            getEditor().edit( getToolId(), selected.entity, this::doUpdate, this::doDelete );
        }
    }

    @Override
    public void startDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {

        // Cleared first so that a drag which grabs no end does not move an end left over from an
        // earlier drag.
        this.draggedEnd = null;

        // Right button moves lines to new spots...
        if( button == MouseInput.BUTTON_LEFT ) {
            // Left button creates them

            // Make sure the highlighed line view is clear
            setSelected(null);

            // Create a new line select marker
            showLineWidget(parent.createMapPoint(start), parent.createMapPoint(end));
            // With a zero offset, the new line's second end follows the cursor exactly.
            this.dragOffset = new Vec3d();
            this.draggedEnd = lineWidget.getEnd2();
        } else if( lineWidget != null ) {
            // Right button drags whichever of the widget ends have been
            // selected or created.
            draggedEnd = lineWidget.findEnd(collision);
            // findEnd gives null when the drag did not start on a widget end; drag() then does
            // nothing.
            if( draggedEnd != null ) {
                // Example: an end at (10,0,5) and a drag starting at (9,0,5) give an offset of
                // (1,0,0). A cursor at (20,0,5) then puts the end at (21,0,5).
                dragOffset = draggedEnd.getWorld().subtract(start);
                draggedEnd.setWorld(end.add(dragOffset));
            }
        }
    }

    @Override
    public void drag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        if( draggedEnd != null ) {
            draggedEnd.setWorld(end.add(dragOffset));
        }
    }

    @Override
    public void endDrag( int button, Vec3d start, Vec3d end, Spatial collision ) {
        // With a selection and a widget, the widget's ends are sent as a move. They are cloned so
        // that later changes to the widget do not alter the values sent. Otherwise a left drag
        // creates a new line from the drag start to the drag end.
        draggedEnd = null;

        if( selected != null && lineWidget != null ) {
            // Then save the location to the entity
            gameSession.runAction(getToolId(), "move", selected.entity.getId(),
                                  lineWidget.getEnd1().getWorld().clone(),
                                  lineWidget.getEnd2().getWorld().clone());
        } else if( button == MouseInput.BUTTON_LEFT ) {
            // Create a new entity with the location
            gameSession.runAction(getToolId(), "create",
                                  CustomMapLine.create(start, end, "/Interface/line-styles.png(0,7)", ed), null);
        }
        // The widget is removed after every drag, whichever action was sent.
        clearLineWidget();
    }

    protected void setSelected( LineView selected ) {
        // Hovering the same line again returns early, so the widget is not rebuilt on every hover
        // event.
        if( this.selected == selected ) {
            return;
        }

        this.selected = selected;

        if( this.selected == null ) {
            clearLineWidget();
        } else {
            showLineWidget(selected.end1, selected.end2);
            root.attachChild(lineWidget);
        }
    }

    protected LineWidget showLineWidget( MapPoint end1, MapPoint end2 ) {
        // Only one widget exists at a time; the previous one is detached before it is replaced.
        if( lineWidget != null ) {
            lineWidget.removeFromParent();
        }
        lineWidget = new LineWidget("lineSelectionTool", end1, end2, assets);
        lineWidget.setClipRadius(clipRadius);

        // Make sure the selection lines up over the line itself
        lineWidget.move(0, 0, 20);

        root.attachChild(lineWidget);
        return lineWidget;
    }

    protected void clearLineWidget() {
        if( lineWidget != null ) {
            // We are not attached to local map-layer, we're
            // attached to root.
            lineWidget.removeFromParent();
            lineWidget = null;
        }
    }

    protected LineView getLineView( Spatial collision ) {

        EntityId hit = getEntityId(collision);
        if( hit == null ) {
            return null;
        }

        return lines.getObject(hit);
    }

    protected EntityId getEntityId( Spatial spatial ) {
        // Walks up from the hit spatial to the first node carrying "oid" user data. It stops at
        // this layer's root or the map root, so a hit outside the line geometries gives null.
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            if( s == root || s == parent.getMapRoot() ){
                break;
            }
            Long id = s.getUserData("oid");
            if( id != null ) {
                return new EntityId(id);
            }
        }
        return null;
    }

    protected void doCreate( CustomMapLineEditor editor ) {
        log.info("doCreate()");
    }

    protected void doUpdate( CustomMapLineEditor editor ) {
        log.info("doUpdate()");
    }

    protected void doDelete( CustomMapLineEditor editor ) {
        log.info("doDelete()");
        // Sends the id of the entity the editor holds, through the same session action path that
        // move and create use.
        gameSession.runAction(getToolId(), "delete", editor.getEditing());
    }

    /**
     * One per line entity. It owns the quad geometry and two MapPoints: updateData sets the points
     * from the entity, and updatePosition refits the quad when the points change.
     */
    private class LineView {

        private Entity entity;
        private CustomMapLine mapLine;

        private String styleName;

        private LineQuad lineQuad;
        private Geometry geom;
        private Material material;

        /**
         * Used for the quad's vertex colour. The material colour itself is white.
         */
        private ColorRGBA color = new ColorRGBA(0.2f, 0.1f, 0.1f, 0.65f);

        private MapPoint end1;
        private MapPoint end2;

        private VersionedReference<MapPoint> end1Ref;
        private VersionedReference<MapPoint> end2Ref;

        public LineView( Entity entity ) {
            this.entity = entity;

            // Initialize the ends in case geometry gets created
            this.end1 = parent.createMapPoint(new Vec3d());
            // The references are made right away, so later changes to each point are seen by
            // updatePosition.
            this.end1Ref = end1.createReference();

            this.end2 = parent.createMapPoint(new Vec3d());
            this.end2Ref = end2.createReference();

            buildGeometry("line:" + entity.getId());
            // This user data lets getEntityId map a hit on this geometry back to its entity.
            geom.setUserData("oid", entity.getId().getId());
            root.attachChild(geom);
        }

        protected void buildGeometry( String geomName ) {
            lineQuad = new LineQuad(color);
            geom = new Geometry(geomName, lineQuad.getMesh());

            material = new Material(assets, "MatDefs/LineQuad.j3md");
            material.setVector2("ClipRadius", clipRadius);
            material.setColor("Color", ColorRGBA.White);
            geom.setMaterial(material);
            // Alpha blending lets the translucent vertex colour and the texture show what lies
            // beneath.
            geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        }

        public void updatePosition() {

            boolean changed = false;

            // Both update() calls always run, so each reference is marked seen even when both ends
            // moved.
            if( end1Ref.update() ) {
                changed = true;
            }
            if( end2Ref.update() ) {
                changed = true;
            }

            if( changed ) {
                resetPosition();
            }
        }

        public void updateData() {
            // Called for a new entity and for every change to it, so the ends and style follow the
            // current component.
            mapLine = entity.get(CustomMapLine.class);

            // Setting the mapline updates our internal model
            // representation
            end1.setWorld(mapLine.getEnd1());
            end2.setWorld(mapLine.getEnd2());

            // We might also need to update our geometry
            updateStyle(mapLine.getPatternName(ed));
        }

        protected void updateStyle( String styleName ) {
            // The texture is loaded again only when the style name actually changes.
            if( Objects.equals(this.styleName, styleName) ) {
                return;
            }
            this.styleName = styleName;

            IconName icon = IconName.parse(styleName);
            material.setTexture("Texture", GuiGlobals.getInstance().loadTexture(icon.getImageName(), false, false));

            Integer row = icon.getY();
            float v1, v2;
            if( row == null ) {
                v1 = 0;
                v2 = 1;
            } else {
                // The texture is split into eight rows, and the icon's y picks one of them.
                // Example: row 3 gives v from 0.375 to 0.5; a null row uses the whole texture
                // height.
                v1 = row.intValue() / 8.0f;
                v2 = v1 + 0.125f;
            }

            lineQuad.updateStyle(v1, v2);
        }

        protected void resetPosition() {
            // The quad is built from the points' view positions, not their world positions.
            lineQuad.updateEnds(end1.getView(), end2.getView());
            geom.updateModelBound();
        }

        public void release() {
            geom.removeFromParent();
        }

        @Override
        public String toString() {
            return getClass().getName() + "[" + entity.getId() + "]";
        }
    }

    private class LineContainer extends EntityContainer<LineView> {

        public LineContainer( EntityId avatarId, EntityData ed ) {
            // The base criteria are lines owned by the avatar. setVisibleTiles adds the tile
            // filter on top of them.
            super(ed, new EntityCriteria()
                            .add(CustomMapLine.class)
                            .add(OwnedBy.filter(avatarId)));
        }

        public void setVisibleTiles( List<TileId> tiles ) {

            EntityCriteria criteria = getCriteria();
            // Replacing the criteria lets the container drop lines on tiles that are no longer
            // visible and add the newly visible ones.
            if( tiles.isEmpty() ) {
                // Two contradictory filters so that nothing matches
                ComponentFilter filter1 = CustomMapLine.filterTileId(0);
                ComponentFilter filter2 = CustomMapLine.filterTileId(1);
                criteria.setFilter(CustomMapLine.class, Filters.and(CustomMapLine.class, filter1, filter2));
                setCriteria(criteria);
                return;
            }

            ComponentFilter[] filters = new ComponentFilter[tiles.size()];
            int index = 0;
            for( TileId id : tiles ) {
                // There is one filter per visible tile, and they are or-ed so that a line on any
                // visible tile matches.
                filters[index++] = CustomMapLine.filterTileId(id.getId());
            }

            criteria.setFilter(CustomMapLine.class, Filters.or(CustomMapLine.class, filters));
            setCriteria(criteria);
        }

        @Override
        public LineView[] getArray() {
            return super.getArray();
        }

        @Override
        protected LineView addObject( Entity entity ) {
            // A new view is filled at once through updateObject, so its ends and style are set
            // before the next update.
            LineView result = new LineView(entity);
            updateObject(result, entity);
            return result;
        }

        @Override
        protected void updateObject( LineView object, Entity entity ) {

            if( entity != object.entity ) {
                // The mismatch is only logged; the stored view is still updated from its own
                // entity.
                log.error("That's really weird.");
            }
            object.updateData();
        }

        @Override
        protected void removeObject( LineView object, Entity entity ) {
            // Removes the line's geometry from the layer's root when its entity leaves the
            // container.
            object.release();
        }
    }
}
