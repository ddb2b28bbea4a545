/*
 * Keeps debug overlays of spirit henges and the portal links between them in step with the entity
 * data and the avatar's view of the world map. Two entity containers track henge markers and
 * portal-link entities, and they are started on enable. On each update the state polls the avatar
 * position, map radius and map scale references and both containers, and collects changes in
 * posChanged. Only while the map state is enabled does it place every henge marker in map-local
 * coordinates and then rebuild the line meshes from those placed nodes. Henge links form a
 * speculative graph where each henge keeps only its shortest neighbour enabled in each of eight
 * compass sectors, while portal links are drawn from the actual PortalLink components. Each
 * overlay and each marker type lives in a toggleable layer listed in the map's right panel.
 */
package zenratia.client.ui.map;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.math.Vector4f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.jme3.util.BufferUtils;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.Axis;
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

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;
import zenratia.client.view.AvatarState;
import zenratia.es.ChildOf;
import zenratia.es.MapMarker;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.PortalLink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws debug views of the spirit henge portal network on the world map.
 *
 */
public class PortalNetworkState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PortalNetworkState.class);

    private EntityData ed;

    private EntityId avatarId;
    private MapViewState map;
    /**
     * Avatar world position; a change to it moves the map center and marks all markers for
     * repositioning.
     */
    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Double> mapRadiusRef;
    private VersionedReference<Double> scaleRef;
    /**
     * Tile under the avatar, compared by id so that updateFilters runs again only when the avatar
     * crosses into a different tile, not on every small move.
     */
    private TileId centerId;

    private Label layersLabel;
    private Container layerToggles;
    /**
     * Set when a marker layer is created; update() then rebuilds the checkbox panel.
     */
    private boolean layersInvalid;

    private MapRootComponent mapLayer;

    /**
     * Sorted by layer name, so the toggles appear in alphabetical order; holds the three debug
     * overlays plus one layer per marker type name.
     */
    private Map<String, MarkerLayer> markerLayers = new TreeMap<>();

    private HengeContainer henges;
    private PortalLinkContainer portalLinks;

    private MarkerLayer speculativeNetwork;
    private MarkerLayer miniSpecNetwork;
    private MarkerLayer actualNetwork;
    private ConcurrentLinkedQueue<Marker> dirty = new ConcurrentLinkedQueue<>();
    // Set by moves, zooms and henge or link changes; kept until the map is shown and the links are
    // rebuilt from the repositioned markers.
    private boolean posChanged;

    /**
     * Shared quad that is cloned for every icon.
     */
    private Quad iconTemplate;

    @Override
    protected void initialize( Application app ) {
        log.info( "initialize()" );
        this.ed = getState( GameSessionState.class ).getEntityData();
        this.map = getState( MapViewState.class );
        log.info( "map:" + map );
        GameSessionState sessionState = getState( GameSessionState.class, true );
        this.avatarId = sessionState.getGameSession().getAvatar();
        this.henges = new HengeContainer( ed );
        this.portalLinks = new PortalLinkContainer(ed);
        // mapLayer must exist before any MarkerLayer is built, because each layer attaches its
        // root under mapLayer's layer root.
        this.mapLayer = new MapRootComponent( "markers" );
        map.addLayer( mapLayer );
        this.scaleRef = mapLayer.getScale().createReference();

        this.posRef = getState( AvatarState.class ).createPositionReference();
        this.mapRadiusRef = map.getWorldRadiusRef();
        this.centerId = TileId.fromWorld( posRef.get() );

        float iconSize = 2;
        float halfSize = iconSize * 0.5f;
        this.iconTemplate = new Quad(iconSize, iconSize);
        // The position buffer is replaced so the quad spans -1 to 1 on x and y, which centers each
        // icon on its marker's node instead of on a corner.
        iconTemplate.setBuffer( VertexBuffer.Type.Position, 3, new float[] {
            -halfSize, -halfSize, 0,
            halfSize, -halfSize, 0,
            halfSize, halfSize, 0,
            -halfSize, halfSize, 0
        });

        this.layersLabel = new Label("Portal Debug:");
        this.layerToggles = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.First));
        map.addRightPanel(layerToggles);

        // Each overlay is created visible and then unchecked, so its root is attached once and
        // detached right away; all three start hidden until toggled.
        actualNetwork = getMarkerLayer("Actual Network", true);
        actualNetwork.setChecked(false);
        speculativeNetwork = getMarkerLayer("Speculative Network", true);
        speculativeNetwork.setChecked(false);
        miniSpecNetwork = getMarkerLayer("Mini Spec. Network", true);
        miniSpecNetwork.setChecked(false);

        updateFilters();
    }

    @Override
    protected void cleanup( Application app ) {
        log.info( "cleanup()" );
        map.removeRightPanel(layerToggles);
        map.removeLayer( mapLayer );
    }

    @Override
    protected void onEnable() {
        log.info( "onEnable()" );
        // The containers track entities only between start and stop, so no henge or link changes
        // arrive while this state is disabled.
        this.henges.start();
        this.portalLinks.start();
    }

    @Override
    protected void onDisable() {
        log.info( "onDisable()" );
        this.henges.stop();
        this.portalLinks.stop();
    }

    @Override
    public void update( float tpf ) {

        boolean viewChanged = false;

        // Any move dirties marker positions, but only a tile change counts as a view change that
        // rebuilds the filters.
        if( posRef.update() ) {
            posChanged = true;
            TileId tileId = TileId.fromWorld( posRef.get() );
            if( tileId.getId() != centerId.getId() ) {
                centerId = tileId;
                viewChanged = true;
            }
        }

        // A new map radius changes both the tile window and the placement of every marker.
        if( mapRadiusRef.update() ) {
            viewChanged = true;
            posChanged = true;
        }

        // The map's layout sets the scale too, when the map is first shown
        if( scaleRef.update() ) {
            posChanged = true;
        }

        if( viewChanged ) {
            updateFilters();
        }

        // New markers are only placed in updatePositions, so the links are built again there
        if( henges.update() ) {
            updateHengeLinks();
            posChanged = true;
        }

        if( portalLinks.update() ) {
            updatePortalLinks();
            posChanged = true;
        }

        // Markers are placed only while the map is shown. posChanged survives until then, so
        // changes made while it is hidden still cause a full link rebuild on the first visible
        // update.
        if( map.isEnabled() ) {
            updatePositions( posChanged );
            posChanged = false;
        }

        if( layersInvalid ) {
            updateLayers();
        }
    }

    /**
     * Rebuilds the toggle panel from scratch: the heading label first, then one checkbox per layer
     * in name order.
     */
    protected void updateLayers() {
        layersInvalid = false;
        layerToggles.clearChildren();
        layerToggles.addChild(layersLabel);

        for( MarkerLayer layer : markerLayers.values() ) {
            layerToggles.addChild(layer.checkbox);
        }
    }

    /**
     * Builds one tileId filter for every tile in a square of (2r+1) by (2r+1) tiles around the
     * center tile, where r is the world radius divided by the tile size and rounded. For example,
     * a radius of 2.4 tiles gives r = 2 and 25 filters.
     */
    protected void updateFilters() {
        log.info( "updateFilters() tile:" + centerId + "  radius:" + mapRadiusRef.get() );

        Vec3i center = centerId.getWorld( null );
        int radius = (int)Math.round( mapRadiusRef.get() / TileId.SIZE );
        int size = radius * 2 + 1;

        log.info( " filter array size:" + (size * size) );
        ComponentFilter[] filters = new ComponentFilter[ size * size ];
        int index = 0;
        // x is the outer loop, so z varies fastest in the filter array.
        for( int x = -radius; x <= radius; x++ ) {
            for( int z = -radius; z <= radius; z++ ) {
                Vec3i loc = center.add( x * TileId.SIZE, 0, z * TileId.SIZE );
                TileId neighbor = TileId.fromWorld( loc );
                filters[index++] = Filters.fieldEquals( MapMarker.class, "tileId", neighbor.getId() );
            }
        }

        // The combined tile filter is built but not applied to the henge container
        ComponentFilter tileFilter = Filters.or( MapMarker.class, filters );
        ComponentFilter finalFilter = tileFilter;
    }

    /**
     * Places every henge marker relative to the avatar. When posChanged is set it then rebuilds
     * both line meshes, which copy node translations and so must run after the placement loop.
     */
    protected void updatePositions( boolean posChanged ) {

        Vec3d worldCenter = posRef.get();
        double radius = mapRadiusRef.get();
        double scale = mapLayer.getWorldToLocalScale();
        for( Marker s : henges.getArray() ) {
            s.updatePosition(worldCenter, radius, scale);
        }

        if( posChanged ) {
            log.info( "updating links..." );
            // Need to rebuild all of the links
            updateHengeLinks();
            updatePortalLinks();
        }
    }

    /**
     * Directed link between two markers. enabled holds either the result of the per-sector
     * shortest-link test or, for portal links, the PortalLink's own flag.
     */
    private class Edge {
        Marker end1;
        Marker end2;
        boolean enabled = true;

        public Edge( Marker end1, Marker end2 ) {
            this.end1 = end1;
            this.end2 = end2;
        }

        public Edge( Marker end1, Marker end2, boolean enabled ) {
            this.end1 = end1;
            this.end2 = end2;
            this.enabled = enabled;
        }

        /**
         * Distance in world units, since pos is the marker's world position.
         */
        public double length() {
            return end1.pos.distance(end2.pos);
        }
    }

    /**
     * Outgoing henge edges keyed by the start marker's world position; updateHengeLinks clears and
     * refills it, and findLink reads it while it is being filled.
     */
    private ListMultimap<Vec3d, Edge> graph = MultimapBuilder.hashKeys().arrayListValues().build();


    private Geometry hengeLines;
    private Geometry hengeLinesOverview;
    private Geometry linkLines;

    /**
     * Returns the first edge stored under start's position whose far end is the very same marker
     * object, or null. Only edges from hubs processed earlier in the current rebuild can be found.
     */
    protected Edge findLink( Marker start, Marker end ) {
        for( Edge e : graph.get( start.pos ) ) {
            if( end == e.end2 )
                return e;
        }
        return null;
    }

    /**
     * Linear scan over all henges with an inclusive distance bound. The hub itself is skipped by
     * identity; another marker at the same position is logged as a duplicate but still returned,
     * because a distance of 0 is within any nonnegative radius.
     */
    protected List<Marker> getNeighbors( Marker hub, double radius ) {
        List<Marker> neighbors = new ArrayList<>();
        for( Marker n : henges.getArray() ) {
            if( n == hub )
                continue;
            double d = hub.pos.distance(n.pos);
            if( d == 0.0 ) {
                log.error( "Duplicate markers:" + hub + ", " + n );
            }
            if( d <= radius ) {
                neighbors.add(n);
            }
        }
        return neighbors;
    }

    /**
     * Links the hub to every neighbour within radius and returns all of those links. In each of
     * eight 45-degree sectors around the hub, only the shortest link stays enabled.
     */
    protected List<Edge> createLinks( Marker hub, double radius ) {

        // Find all of the spots within +/- radius
        List<Marker> neighbors = getNeighbors( hub, radius );
        int numDirs = 8;
        Edge[] dirs = new Edge[numDirs];

        List<Edge> links = new ArrayList<>();

        for( Marker n : neighbors ) {
            Edge link = new Edge( hub, n );
            links.add(link);

            // Figure out what direction it's in
            double angle = Math.atan2( n.pos.z - hub.pos.z, n.pos.x - hub.pos.x );
            double angleDelta = Math.PI * 2 / numDirs;
            angle += angleDelta * 0.5;
            if( angle < 0 ) {
                angle += Math.PI * 2;
            }

            int dir = (int)(angle / angleDelta);

            if( dirs[dir] == null ) {
                // No one here yet
                dirs[dir] = link;
            } else {
                // Add to the list anyway so we add all of the
                // non-shortest links as disabled
                if( dirs[dir].length() > link.length() ) {
                    dirs[dir].enabled = false;
                    dirs[dir] = link;
                } else {
                    link.enabled = false;
                }
            }
        }

        // Now put all of the links in the correct places
        // and make sure they match up in their enabled state
        for( Edge link : links ) {
            // The reverse edge exists only if the neighbour was processed earlier. If either side
            // is disabled, both become disabled, so a pair is drawn as enabled only when each
            // henge picked the other.
            Edge back = findLink( link.end2, link.end1 );
            if( back != null ) {
                 if( !back.enabled ) {
                    link.enabled = false;
                } else if( !link.enabled ) {
                    back.enabled = false;
                }
            }
            // Stored after the sync, so hubs processed later see the final state.
            graph.put( link.end1.pos, link );
        }

        return links;
    }

    /**
     * Recomputes the speculative graph from scratch and turns it into one Lines mesh. The mesh
     * holds two vertices per edge, taken from the marker nodes' current map-local translations,
     * plus a cyan cross at the avatar.
     */
    protected void updateHengeLinks() {
        int gateRadius = 12; // in tiles
        int radius = gateRadius * TileId.SIZE; // in world units
        // Thresholds in world units for coloring enabled edges: up to 8192 is green, up to 10240
        // is blue, and longer is red, so a 9000-unit edge is blue. Disabled edges are black at 10%
        // alpha.
        int nearRadius = 8192;
        int midRadius = 10240;

        List<Vector3f> points = new ArrayList<>();
        List<Vector4f> colors = new ArrayList<>();

        graph.clear();

        // Rebuild all of the links... this includes
        // disabling the longer links that share one of
        // the eight directions around each henge
        Marker[] array = henges.getArray();
        for( int i = 0; i < array.length; i++ ) {
            createLinks( array[i], radius );
        }

        // Neighbour distance is symmetric, so each linked pair appears here as two edges, one per
        // direction, drawn on top of each other.
        for( Edge edge : graph.values() ) {
            Vector4f color;
            if( !edge.enabled ) {
                color = new Vector4f( 0, 0, 0, 0.1f );
            } else {
                double d = edge.length();
                if( d <= nearRadius ) {
                    color = ColorRGBA.Green.toVector4f();
                } else if( d <= midRadius ) {
                    color = ColorRGBA.Blue.toVector4f();
                } else {
                    color = ColorRGBA.Red.toVector4f();
                }
            }

            // Colors and points grow in lockstep, two entries per segment, because a Lines mesh
            // pairs consecutive vertices.
            colors.add(color);
            colors.add(color);

            points.add(edge.end1.node.getLocalTranslation());
            points.add(edge.end2.node.getLocalTranslation());
        }

        double guiScale = mapLayer.getWorldToLocalScale();

        Vec3d worldCenter = posRef.get();
        // worldCenter is read from the same reference, so the offset is zero and the cross sits at
        // the layer origin, which is where the avatar's own position maps.
        Vec3d local = posRef.get().subtract( worldCenter );
        local.multLocal( guiScale );
        Vector3f center = new Vector3f( (float)local.x, -(float)local.z, 10 );
        float size = 10;
        // Four segments, each 20 units across at depth 10: horizontal, vertical and the two
        // diagonals.
        points.add(center.subtract( size, 0, 0 ));
        points.add(center.add( size, 0, 0 ));
        points.add(center.subtract( 0, size, 0 ));
        points.add(center.add( 0, size, 0 ));
        points.add(center.subtract( size, size, 0 ));
        points.add(center.add( size, size, 0 ));
        points.add(center.subtract( size, -size, 0 ));
        points.add(center.add( size, -size, 0 ));

        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());
        colors.add(ColorRGBA.Cyan.toVector4f());


        Vector3f[] posData = points.toArray(new Vector3f[0]);
        FloatBuffer posBuff = BufferUtils.createFloatBuffer(posData);

        Vector4f[] colorData = colors.toArray(new Vector4f[0]);
        FloatBuffer colorBuff = BufferUtils.createFloatBuffer(colorData);

        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Lines);
        mesh.setBuffer( VertexBuffer.Type.Position, 3, posBuff );
        mesh.setBuffer( VertexBuffer.Type.Color, 4, colorBuff );

        // The geometries are built on the first call and only get a new mesh afterwards, so the
        // overlay roots keep the same children.
        if( hengeLines == null ) {
            hengeLines = new Geometry( "hengeLines", mesh );
            hengeLines.setMaterial( GuiGlobals.getInstance()
                    .createMaterial( new ColorRGBA(1, 1, 1, 0.25f), false )
                    .getMaterial() );
            hengeLines.getMaterial().setBoolean( "VertexColor", true );
            hengeLines.getMaterial().getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );

            // The deep clone gives the overview its own material, so changing its base color to
            // white leaves hengeLines at quarter alpha. At a tenth of the scale, the overview
            // shows the whole graph in miniature.
            hengeLinesOverview = hengeLines.clone(true);
            hengeLinesOverview.getMaterial().setColor( "Color", ColorRGBA.White );
            hengeLinesOverview.setLocalScale( 0.1f );

            speculativeNetwork.root.attachChild( hengeLines );
            miniSpecNetwork.root.attachChild( hengeLinesOverview );
        } else {
            // Both geometries share the new mesh.
            hengeLines.setMesh( mesh );
            hengeLinesOverview.setMesh( mesh );
        }
        hengeLines.updateModelBound();
    }

    /**
     * Draws each PortalLink whose source and target both have ChildOf parents that are henges
     * currently held by the henge container; the line endpoints are those parents' marker nodes.
     */
    protected void updatePortalLinks() {

        List<Vector3f> points = new ArrayList<>();
        List<Vector4f> colors = new ArrayList<>();

        List<Edge> edges = new ArrayList<>();

        for( LinkView view : portalLinks.getArray() ) {
            PortalLink link = view.link;

            ChildOf sourceChild = ed.getComponent( link.getSource(), ChildOf.class );
            if( sourceChild == null ) {
                // A portal source requires a child-of
                log.info( "Source:" + link.getSource() + " has no ChildOf component" );
                continue;
            }
            ChildOf targetChild = ed.getComponent( link.getTarget(), ChildOf.class );
            if( targetChild == null ) {
                // A portal target requires a child-of
                continue;
            }

            Marker sourceMarker = henges.getObject( sourceChild.getParent() );
            Marker targetMarker = henges.getObject( targetChild.getParent() );
            if( sourceMarker == null || targetMarker == null ) {
                // We haven't discovered both ends of the link locally yet... so
                // we can't draw it.
                continue;
            }

            edges.add( new Edge( sourceMarker, targetMarker, link.isEnabled() ) );
        }

        // Enabled links are opaque yellow; disabled links are magenta at 15% alpha.
        for( Edge edge : edges ) {
            Vector4f color;
            if( !edge.enabled ) {
                color = new Vector4f( 1, 0, 1, 0.15f );
            } else {
                color = new Vector4f( 1, 1, 0, 1 );
            }

            // A black copy shifted one unit right and one unit down is emitted first, so the
            // colored line drawn after it sits on a drop shadow with the same alpha.
            Vector4f shadow = new Vector4f( 0, 0, 0, color.w );
            colors.add( shadow );
            colors.add( shadow );
            points.add( edge.end1.node.getLocalTranslation().add( 1, -1, 0 ) );
            points.add( edge.end2.node.getLocalTranslation().add( 1, -1, 0 ) );

            colors.add(color);
            colors.add(color);

            points.add(edge.end1.node.getLocalTranslation());
            points.add(edge.end2.node.getLocalTranslation());
        }

        Vector3f[] posData = points.toArray(new Vector3f[0]);
        FloatBuffer posBuff = BufferUtils.createFloatBuffer(posData);

        Vector4f[] colorData = colors.toArray(new Vector4f[0]);
        FloatBuffer colorBuff = BufferUtils.createFloatBuffer(colorData);

        Mesh mesh = new Mesh();
        mesh.setMode(Mesh.Mode.Lines);
        mesh.setBuffer( VertexBuffer.Type.Position, 3, posBuff );
        mesh.setBuffer( VertexBuffer.Type.Color, 4, colorBuff );

        if( linkLines == null ) {
            linkLines = new Geometry( "linkLines", mesh );
            linkLines.setMaterial( GuiGlobals.getInstance()
                    .createMaterial( new ColorRGBA(1, 1, 1, 1 ), false )
                    .getMaterial() );
            linkLines.getMaterial().setBoolean( "VertexColor", true );
            linkLines.getMaterial().getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );

            // The whole overlay is shifted once, at creation, which keeps actual links from lying
            // exactly over the speculative lines drawn through the same marker positions.
            linkLines.move( 5, 5, 0 );
            actualNetwork.root.attachChild( linkLines );
        } else {
            linkLines.setMesh( mesh );
        }
        linkLines.updateModelBound();
    }

    /**
     * Builds a holder node containing a blue textured quad cloned from iconTemplate. The type only
     * names the nodes, so every type gets the same look.
     */
    protected Icon getIcon( String type ) {

        String resource = "Interface/markers/marker-round.png";
        ColorRGBA color = ColorRGBA.Blue;
        // Factor that updatePosition multiplies into the label scale for this icon.
        float labelScale = 0.075f;
        float iconScale = 1;

        Texture texture = getApplication().getAssetManager().loadTexture( resource );

        GuiMaterial material = GuiGlobals.getInstance().createMaterial( color, false );
        material.setTexture(texture);

        Mesh quad = iconTemplate.clone();
        Geometry geom = new Geometry(type, quad);
        Material mat = material.getMaterial();
        mat.getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );

        geom.setMaterial( mat );
        geom.setLocalScale( iconScale );

        Node node = new Node( type + ":holder" );
        node.attachChild( geom );

        return new Icon( node, labelScale );
    }

    /**
     * Looks up a layer by name, creating and registering it when create is true; creating a layer
     * flags the toggle panel for a rebuild.
     */
    protected MarkerLayer getMarkerLayer( String type, boolean create ) {
        MarkerLayer result = markerLayers.get(type);
        if( result == null && create ) {
            result = new MarkerLayer( type, true );
            markerLayers.put( type, result );
            layersInvalid = true;
        }
        return result;
    }

    /**
     * Checkbox model that is also a named scene layer: checking it attaches its root under the
     * map's layer root, unchecking detaches it, and the checkbox text shows how many markers it
     * holds.
     */
    private class MarkerLayer extends DefaultCheckboxModel {
        private String type;
        private boolean visible;
        private Node root;
        private List<Marker> list = new ArrayList<>();
        private Checkbox checkbox;

        public MarkerLayer(String type, boolean visible) {
            this.type = type;
            this.visible = visible;
            this.root = new Node("layer:" + type);
            resetVisible();
            checkbox = new Checkbox(type + " (0)", this);
            // super is called so the initial state is set without going through the overriding
            // setChecked.
            super.setChecked(visible);
        }

        protected void resetLabel() {
            checkbox.setText(type + " (" + list.size() + ")");
        }

        @Override
        public void setChecked( boolean checked ) {
            super.setChecked(checked);
            setVisible(checked);
        }

        /**
         * Returns early when the value is unchanged, so repeated checks do not attach the root
         * again.
         */
        public void setVisible( boolean visible ) {
            if( this.visible == visible )
                return;
            this.visible = visible;
            resetVisible();
        }

        protected void resetVisible() {
            if( visible ) {
                mapLayer.getLayerRoot().attachChild( root );
            } else {
                root.removeFromParent();
            }
        }

        public void addMarker( Marker marker ) {
            list.add( marker );
            root.attachChild( marker.node );
            resetLabel();
        }

        /**
         * Only detaches and relabels when the marker was in the list, so removing an absent marker
         * changes nothing.
         */
        public void removeMarker( Marker marker ) {
            if( list.remove( marker ) ) {
                root.detachChild( marker.node );
                resetLabel();
            }
        }
    }

    /**
     * Pairs an icon spatial with the factor that scales the marker's label relative to the marker
     * size.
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
     * Map marker for one henge entity: a node with a centered name label and a type icon, which
     * updatePosition places in map-local coordinates.
     */
    private class Marker {
        private Entity entity;
        private MapMarker info;
        private String type;
        private Node node;
        private Label label;
        private Icon icon;
        /**
         * World position from SpawnPosition. It stays null until the first update, and until then
         * updatePosition does nothing.
         */
        private Vec3d pos;
        private Quatd orientation;

        public Marker( Entity entity ) {
            this.entity = entity;

            this.node = new Node( "marker:" + entity.getId() );
            this.label = new Label( "NA", new ElementId("map.marker.label") );
            node.attachChild( label );
        }

        public void update( Entity entity ) {
            // The entity must carry SpawnPosition, Name and MapMarker, which are the components
            // the henge container requires.
            pos = entity.get( SpawnPosition.class ).getLocation();
            orientation = entity.get( SpawnPosition.class ).getOrientation();

            String name = entity.get( Name.class ).getName();
            // The label is re-centered only when its text changes, because its width depends on
            // the text.
            if( !Objects.equals( name, label.getText() ) ) {
                label.setText(name);
                Vector3f size = label.getSize();
                label.setLocalTranslation( -size.x * 0.5f, 0, 0 );
            }

            this.info = entity.get( MapMarker.class );
            updateType( info.getTypeName( ed ) );
        }

        /**
         * Moves the marker to a new type: removes the old icon and the old layer membership,
         * builds a new icon, and adds the marker to the new type's layer, creating that layer if
         * needed. The same type does nothing.
         */
        protected void updateType( String type ) {
            if( Objects.equals( this.type, type ) )
                return;

            if( icon != null ) {
                icon.spatial.removeFromParent();
            }
            if( this.type != null ) {
                MarkerLayer layer = getMarkerLayer( this.type, false );
                if( layer != null ) {
                    layer.removeMarker( this );
                }
            }
            this.type = type;
            this.icon = getIcon( type );
            node.attachChild( icon.spatial );

            getMarkerLayer( type, true ).addMarker( this );
        }

        public void updatePosition( Vec3d worldCenter, double radius, double worldToLocalScale ) {
            if( pos == null )
                return;

            // Offset from the avatar, scaled into map units, with world z flipped onto local y.
            // For example, pos (1100, y, 900), center (1000, y, 1000) and scale 0.5 give (50, 50,
            // 10).
            Vec3d local = pos.subtract( worldCenter );
            local.multLocal( worldToLocalScale );
            node.setLocalTranslation( (float)local.x, -(float)local.z, 10 );

            // Both scales follow the marker's size, and the label scale is capped at 2. Example:
            // size 100 at scale 0.5 gives an icon scale of 50 and a label scale of 100 * 0.5 *
            // 0.075 = 3.75, which is capped to 2.
            double labelScale = info.getSize() * worldToLocalScale * icon.labelScale;
            double iconScale = info.getSize() * worldToLocalScale;

            if( labelScale > 2 ) {
                labelScale = 2;
            }

            Vector3f size = label.getSize();
            float labelExtent;

            if( icon != null ) {
                labelExtent = (float)(size.x * labelScale * 0.5);
            } else {
                labelExtent = (float)(size.x * worldToLocalScale * 0.5);
            }

            label.setLocalTranslation( -labelExtent, 0, 0 );

            if( icon != null ) {
                label.setLocalScale( (float)labelScale );
                icon.spatial.setLocalScale( (float)iconScale );
            } else {
                label.setLocalScale( (float)worldToLocalScale );
            }

            Vector3f v = node.getLocalTranslation();

            boolean labelVisible = true;
            boolean iconVisible = true;
            // Culls against a square whose half-width is half the layer width. The label hides
            // when either horizontal end would cross an edge, the icon only when the center does,
            // and both hide when the center is outside vertically.
            float viewRadius = mapLayer.getLayerSize().x * 0.5f;
            if( (v.x - labelExtent) < -viewRadius ) {
                labelVisible = false;
            }
            if( v.x < -viewRadius ) {
                iconVisible = false;
            }
            if( (v.x + labelExtent) > viewRadius ) {
                labelVisible = false;
            }
            if( v.x > viewRadius ) {
                iconVisible = false;
            }
            if( v.y < -viewRadius ) {
                labelVisible = false;
                iconVisible = false;
            }
            if( v.y > viewRadius ) {
                labelVisible = false;
                iconVisible = false;
            }

            if( labelVisible ) {
                label.setCullHint(Spatial.CullHint.Inherit);
            } else {
                label.setCullHint( Spatial.CullHint.Always );
            }
            if( iconVisible ) {
                icon.spatial.setCullHint( Spatial.CullHint.Inherit );
            } else {
                icon.spatial.setCullHint( Spatial.CullHint.Always );
            }
        }

        /**
         * Detaches the marker from the scene and from its type layer, which also updates that
         * layer's count.
         */
        public void release() {
            this.node.removeFromParent();
            if( this.type != null ) {
                MarkerLayer layer = getMarkerLayer( this.type, false );
                if( layer != null ) {
                    layer.removeMarker( this );
                }
            }
        }
    }

    /**
     * Tracks entities that have MapMarker, Name and SpawnPosition and whose marker typeId equals
     * the string id of "Spirit Henge", keeping one Marker for each.
     */
    private class HengeContainer extends EntityContainer<Marker> {

        public HengeContainer( EntityData ed ) {
            super( ed, MapMarker.class, Name.class, SpawnPosition.class );

            int hengeId = ed.getStrings().getStringId( "Spirit Henge", false );

            // Right now we're only interested in henges so we can track
            // a basic spiritual gate network
            ComponentFilter<MapMarker> filter
                    = Filters.fieldEquals( MapMarker.class, "typeId", hengeId );
            setFilter( filter );
        }

        @Override
        public void setFilter( ComponentFilter filter ) {
            super.setFilter( filter );
        }

        /**
         * Public override so the enclosing state can read the current markers.
         */
        @Override
        public Marker[] getArray() {
            return super.getArray();
        }

        @Override
        protected Marker addObject( Entity entity ) {
            log.info( "Henge.addObject(" + entity + ")" );
            Marker result = new Marker(entity);
            // We need names, so we might as well do the update here instead
            // of scheduling it
            updateObject(result, entity);
            return result;
        }

        @Override
        protected void updateObject( Marker marker, Entity entity ) {
            log.info( "Henge.updateObject(" + entity + ")" );
            log.info( "Henge.entity type:" + ed.getComponent(entity.getId(), ObjectTypeInfo.class) );
            marker.update(entity);
        }

        @Override
        protected void removeObject( Marker marker, Entity entity ) {
            log.info( "Henge.removeObject(" + entity + ")" );
            // Removes the marker's node and its layer entry when the entity leaves the set.
            marker.release();
        }
    }

    /**
     * Holds the latest PortalLink component for one entity; it owns no scene objects, so release
     * has nothing to do.
     */
    private class LinkView {
        private Entity entity;
        private PortalLink link;

        public LinkView( Entity entity ) {
            this.entity = entity;
        }

        public void update( Entity entity ) {
            link = entity.get( PortalLink.class );
        }

        public void release() {
        }
    }

    /**
     * Tracks every entity with a PortalLink. Ends are resolved only at draw time, so a link whose
     * henges are not known yet is skipped until a later rebuild.
     */
    private class PortalLinkContainer extends EntityContainer<LinkView> {

        public PortalLinkContainer( EntityData ed ) {
            super( ed, PortalLink.class );
        }

        @Override
        public LinkView[] getArray() {
            return super.getArray();
        }

        @Override
        protected LinkView addObject( Entity entity ) {
            log.info( "PortalLink.addObject(" + entity + ")" );
            LinkView result = new LinkView(entity);
            // Update right away instead of scheduling it
            updateObject(result, entity);
            return result;
        }

        @Override
        protected void updateObject( LinkView linkView, Entity entity ) {
            log.info( "PortalLink.updateObject(" + entity + ")" );
            linkView.update(entity);
        }

        @Override
        protected void removeObject( LinkView linkView, Entity entity ) {
            log.info( "PortalLink.removeObject(" + entity + ")" );
            linkView.release();
        }
    }
}
