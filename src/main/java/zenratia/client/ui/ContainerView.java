/*
 * Shows the contents of one container entity as a slot grid hung beneath the container's own item
 * view, and lets the user drag items between slots or open an item's action menu. An entity
 * container tracks every entity whose ContainedIn component names this container, building an Item
 * with a view and a border for each, and places them from their slot coordinates whenever
 * updateLogicalState applies entity changes. Dragging runs through a drag-and-drop control on the
 * grid: a detected drag lifts the hit item onto the parent's container root, drag-over checks
 * bounds and overlap to tint a target border, and a drop asks the container item to run a "drop"
 * action with the rounded slot. Right-button clicks that barely move the cursor run an
 * "itemActions" action for the item under it. release stops the inventory and detaches the help
 * popup and grid control.
 */
package zenratia.client.ui;

import com.jme3.collision.Collidable;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.texture.Texture;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.GuiMaterial;
import com.simsilica.lemur.dnd.DefaultDraggable;
import com.simsilica.lemur.dnd.DragAndDropControl;
import com.simsilica.lemur.dnd.DragAndDropListener;
import com.simsilica.lemur.dnd.DragEvent;
import com.simsilica.lemur.dnd.DragSession;
import com.simsilica.lemur.dnd.DragStatus;
import com.simsilica.lemur.dnd.Draggable;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.lemur.event.DragHandler;
import com.simsilica.lemur.geom.TbtQuad;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.Objects;

import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.ObjectVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerView extends Container {
    static Logger log = LoggerFactory.getLogger(ContainerView.class);
     
    /**
     * Owning state; it supplies item views, the container root used while dragging, popup clearing
     * and the GUI location for help.
     */
    private ContainerViewState parent;
    private EntityData ed;
    private Entity container;
    /**
     * Slot counts worked out in the constructor; the drag-over bounds check compares item
     * footprints against them.
     */
    private int containerWidth;
    private int containerHeight;
    /**
     * Edge length of one slot in grid-local units; slot coordinates are multiplied by this to get
     * positions and world points are divided by it to get slots.
     */
    private int cellSize = 5;
    /**
     * View of the container entity itself: the grid hangs from it, drags move it, and it runs the
     * "drop" and "itemActions" actions.
     */
    private ItemView containerItem;    
    private Spatial containerModel;    
    private Grid grid;    
    private DragAndDropHandler dndHandler = new DragAndDropHandler();
    private DragAndDropControl dndControl = new DragAndDropControl(dndHandler);
    
    /**
     * The grid and active colors go to the grid; invalid, pending and null tint the drag border;
     * itemColor tints each item's border.
     */
    private ColorRGBA gridColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    private ColorRGBA pendingColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    private ColorRGBA borderColor = new ColorRGBA(0.8156863f, 0.7607843f, 0.60784316f, 0.5f);
    private ColorRGBA activeColor = new ColorRGBA(0.40784314f, 0.38039216f, 0.3019608f, 0.5f);
    private ColorRGBA invalidColor = new ColorRGBA(0.4f, 0.1f, 0.1f, 0.5f);
    private ColorRGBA nullColor = new ColorRGBA(0, 0, 0, 0f);
    private ColorRGBA itemColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.5f);

    private ContainerInventory items;
    
    private HelpPopup help;
    
    public ContainerView( ContainerViewState parent, EntityData ed, Entity container ) {
        this.parent = parent;
        this.ed = ed;
        this.container = container;
        
        // Built here but not started until the grid exists, because addObject attaches each item
        // view to the grid.
        this.items = new ContainerInventory(ed, container.getId());
        
        this.containerItem = parent.getItemView(container);
        log.info("containerItem:" + containerItem);
        this.containerModel = containerItem;
        // Hanging this view under the container item means setPosition and dragging the container
        // also move the slot grid.
        containerItem.attachChild(this);
 
        // Let's figure out the size of the slot area based on the volume
        ContainerVolume volume = container.get(ContainerVolume.class);
        log.info("containerVolume:" + volume);
        // Metres scaled by 100; x and z become the grid's width and height, and y is the depth
        // that gets folded into the flat area.
        Vec3d size3d = volume.getSize().mult(100.0);      
        double xAxis = size3d.x;
        double yAxis = size3d.z;
        double depth = size3d.y;
        double totalVolume = xAxis * yAxis * depth;
        double area = xAxis * yAxis;
        log.info("totalVolume:" + totalVolume + " area:" + area);
        log.info("layers:" + (totalVolume/area) + "  depth:" + depth);
        // areaScale is sqrt(volume/area), the square root of the depth, so scaling both axes by it
        // gives a flat area equal to the volume. For a size of (0.5, 0.2, 0.3): x=50, y=30,
        // depth=20, area=1500, volume=30000, areaScale≈4.47.
        double areaScale = Math.sqrt(totalVolume/area);

        // Round up to even slot counts
        int xSlots = (int)Math.ceil(areaScale * xAxis/(cellSize*2)) * 2;
        int ySlots = (int)Math.ceil(areaScale * yAxis/(cellSize*2)) * 2;
        // Add one extra slot in each direction.
        xSlots += 1;
        ySlots += 1;
 
        this.containerWidth = xSlots;
        this.containerHeight = ySlots;       
        log.info("areaScale:" + areaScale + "  w:" + (areaScale * xAxis) + " h:" + (areaScale * yAxis));  
        log.info("size3d:" + size3d + "  xSlots:" + xSlots + "  ySlots:" + ySlots);     
 
        this.grid = new Grid(xSlots, ySlots, cellSize, 2f);
        grid.setName("containerGrid:" + container.getId().getId());
        // The container's raw id is stored on the grid as user data under "oid".
        grid.setUserData("oid", container.getId().getId()); 
        grid.setGridColor(gridColor);
        grid.setActiveColor(activeColor);
        grid.move(0, 0, 0.1f);
        attachChild(grid);
        
        // Need to center the slots grid on the item model size.
        int outerWidth = containerItem.getItemType().getXSlots() * cellSize;
        int outerHeight = containerItem.getItemType().getYSlots() * cellSize;
        
        // Half the item's outer size minus half the grid's size centres the grid on the item. With
        // a 10-slot item (50 units) and a 47-slot grid (235 units), xOffset = 25 - 117.5 = -92.5.
        // The y offset is negated because slot rows grow downward along negative y.
        double xOffset = (outerWidth * 0.5 - xSlots * cellSize * 0.5);
        double yOffset = (outerHeight * 0.5 - ySlots * cellSize * 0.5);        
        move((float)xOffset, (float)-yOffset, 0);
        
        // With the control on the grid, the grid can both start drags and receive drops.
        grid.addControl(dndControl);
                
        this.help = new HelpPopup(grid, parent::getGuiLocation, "Player Inventory");
        help.setText( "Click the right mouse button for menu options.\n"
                    + "Use the right or left mouse to drag an item to a different\n"
                    + "slot.\n\n"
                    + "Open inventory containers can be dragged around the\n"
                    + "screen as needed.\n\n"
                    + "Tips:\n"
                    + "Right Mouse -> 'Look' may provide additional help about\n"
                    + "a tool.\n"
                    + "The 'Build Wand' is used for placing/removing blocks.\n"
                    + "The 'Object Tool' is used for placing/modifying objects." );
        help.attach();        
        
        // Start the inventory managing and hook up dragging and clicking
        items.start();
        // The container item gets a drag handler so the whole open container can be moved around
        // the screen, while clicks on the grid go to ClickHandler.
        CursorEventControl.addListenersToSpatial(containerItem, new DragHandler());
        CursorEventControl.addListenersToSpatial(grid, new ClickHandler());
    }
    
    public EntityId getContainerId() {
        return container.getId();
    }
    
    public void setPosition( float x, float y ) {
        containerItem.setLocalTranslation(x, y, 0);
    }
    
    public void setPosition( Vector2f pos ) {
        containerItem.setLocalTranslation(pos.x, pos.y, 0);
    }
    
    public Vector2f getItemSize() {
        return containerItem.getItemSize();
    }
    
    public Vector2f getPosition() {
        Vector3f v = containerItem.getLocalTranslation();
        return new Vector2f(v.x, v.y);
    }
    
    /**
     * Stops the inventory tracking so updateLogicalState no longer applies entity changes, then
     * detaches this view and the grid's drag-and-drop control.
     */
    public void release() {
        help.detach();
        items.stop();
        removeFromParent();
        grid.removeControl(dndControl);
    }

    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);
        
        // Applies pending entity changes through addObject, updateObject and removeObject, which
        // is what positions the item views.
        items.update();
    }
  
    /**
     * Returns the first item whose shape covers the slot under the world point, or null when none
     * does.
     */
    public EntityId getEntityId( Vector3f world ) {

        Vec3i slot = getCellLocation(world);
        log.info("cell:" + slot);
        for( Item item : items.getArray() ) {
            if( item.contains(slot.x, slot.y) ) {
                return item.entity.getId();
            }
        }
        return null; 
    }
    
    /**
     * Same lookup as getEntityId, but returns the item's view instead of its id.
     */
    public ItemView getEntityView( Vector3f world ) {

        Vec3i slot = getCellLocation(world);
        log.info("cell:" + slot);
        for( Item item : items.getArray() ) {
            if( item.contains(slot.x, slot.y) ) {
                return item.view;
            }
        }
        return null; 
    }
    
    /**
     * Converts a world point to grid-local space and divides by cellSize, negating y because rows
     * grow downward. Local (12, -7) with cellSize 5 gives slot (2, 1); the int cast truncates
     * toward zero.
     */
    private Vec3i getCellLocation( Vector3f world ) {
        Vector3f local = grid.worldToLocal(world, null);
        int xSlot = (int)(local.x/cellSize);
        int ySlot = (int)(-local.y/cellSize);
        
        return new Vec3i(xSlot, ySlot, 0);
    }

    /**
     * Pairs a contained entity with its view, its latest ContainedIn placement and the border
     * drawn behind it on the grid.
     */
    private class Item {
        ItemView view;
        Entity entity;
        ContainedIn in;
        ObjectBorder border;
        
        public Item( Entity entity ) {
            this.entity = entity;
            this.view = parent.getItemView(entity);
            this.border = new ObjectBorder(grid, view.getItemType());
            border.attach();
        }
        
        public boolean contains( int xSlot, int ySlot ) {
            // Offsets the slot by the item's placement and asks the item type's shape, so in must
            // already be set by update.
            return view.getItemType().contains(xSlot - in.getX(), ySlot - in.getY());
        }
        
        /**
         * Rectangle overlap test against the item's full footprint; touching edges do not count.
         * An item at (2,3) two slots wide against a query at x=4 returns false since 4 >= 2+2.
         */
        public boolean intersects( int xSlot, int ySlot, int width, int height ) {
            if( xSlot + width <= in.getX() ) {
                return false;
            }
            if( ySlot + height <= in.getY() ) {
                return false;
            }
            if( xSlot >= in.getX() + view.getItemType().getXSlots() ) {
                return false;
            }
            if( ySlot >= in.getY() + view.getItemType().getYSlots() ) {
                return false;
            }
            return true;
        }
        
        protected void updatePosition() {
            log.info("updatePosition() in:" + in.getContainer() + "  managed by:" + container.getId());
            // Placements naming a different container leave the view where it is.
            if( !Objects.equals(in.getContainer(), container.getId()) ) {
                return;
            }
            float x = in.getX() * cellSize;
            float y = in.getY() * cellSize;            
            view.setLocalTranslation(x, -y, 0);
            log.info("Moved to:" + view.getLocalTranslation() + "  world:" + view.getWorldTranslation());
            border.setPosition(in.getX(), in.getY());
        }
        
        /**
         * Refreshes the placement before positioning, so the view and border follow the latest
         * ContainedIn.
         */
        protected void update() {
            this.in = entity.get(ContainedIn.class);
            updatePosition();
        }
        
        public void release() {
            border.detach();
        }
        
        @Override
        public String toString() {
            return "Item[" + entity + "]";
        }
    } 
    
    /**
     * Tinted, bordered quad the size of an item's footprint, drawn on a grid behind an item or as
     * a drag target marker.
     */
    private class ObjectBorder {
        int width;
        int height;
        Geometry border;
        GuiMaterial material;
        Grid parentGrid;
        
        public ObjectBorder( Grid parentGrid, ItemType type ) {
            this(parentGrid, type.getXSlots(), type.getYSlots());
        }

        public ObjectBorder( Grid parentGrid, int width, int height ) {
            this.parentGrid = parentGrid;
            setSize(width, height);
        }
        
        public void setSize( ItemType type ) {
            setSize(type.getXSlots(), type.getYSlots());
        }

        public void setSize( int width, int height ) {
            // Width and height start at 0, so the first call builds the geometry unless the size
            // is 0 by 0; an unchanged size skips the rebuild.
            if( this.width == width && this.height == height ) {
                return;
            }
            this.width = width;
            this.height = height;
            // Any existing geometry is treated as attached, so the rebuilt quad is reattached to
            // parentGrid.
            boolean attached = false;
            if( border != null ) {
                border.removeFromParent();
                attached = true;
            }
            TbtQuad quad = new TbtQuad(width * cellSize, height * cellSize, 1, 1, 126, 126, 128, 128, 0.2f);
            border = new Geometry( "item back", quad ) {
                // Returning no collisions keeps the border out of cursor picking, so hits reach
                // the grid instead.
                public int collideWith(Collidable other, CollisionResults results) {
                    // Don't bother
                    return 0;
                }
            };
            // Transparent bucket, alpha blending and no depth writes let the tinted overlay blend
            // over what lies behind it.
            border.setQueueBucket(RenderQueue.Bucket.Transparent);
            Texture texture = GuiGlobals.getInstance().loadTexture("Interface/bordered-gradient.png", false, false);
            material = GuiGlobals.getInstance().createMaterial(texture, false);
            material.setColor(itemColor);
            material.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
            material.getMaterial().getAdditionalRenderState().setDepthWrite(false);
            border.setMaterial(material.getMaterial());
            border.setUserData("layer", 2);
            
            if( attached ) {
                attach();
            }
        }
        
        public void setPosition( int xSlot, int ySlot ) {
            // The quad's origin is its bottom-left corner, so y is shifted down by the height as
            // well: ySlot 1, height 2 and cellSize 5 give y = -15.
            border.setLocalTranslation(xSlot * cellSize, -(ySlot+height) * cellSize, 0.05f);
        }
        
        /**
         * Reattaching to a new grid moves the border there, which lets the drag marker follow the
         * cursor into another container.
         */
        public void setParentGrid( Grid parentGrid ) {
            if( this.parentGrid == parentGrid ) {
                return;
            }
            this.parentGrid = parentGrid;
            attach();
        }
        
        public void attach() {
            parentGrid.attachChild(border);
        }
        
        public void detach() {
            border.removeFromParent();
        }
    }
 
    /**
     * Tracks entities whose ContainedIn container field equals this container's id and that also
     * have ObjectVolume and ShapeInfo.
     */
    private class ContainerInventory extends EntityContainer<Item> {
        
        public ContainerInventory( EntityData ed, EntityId containerId ) {
            super(ed, ContainedIn.class, ObjectVolume.class, ShapeInfo.class);
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", containerId));
        }

        @Override
        public Item[] getArray() {
            return super.getArray();
        }
    
        @Override
        protected Item addObject( Entity e ) {
            log.info("add item:" + e);
            // The view is attached before updateObject so that update can set in and position it;
            // contains and intersects depend on in being set.
            Item item = new Item(e);            
            grid.attachChild(item.view);
            updateObject(item, e);
            return item;
        }

        @Override
        protected void updateObject( Item object, Entity e ) {
            log.info("update item:" + object);
            object.update();            
        }

        @Override
        protected void removeObject( Item object, Entity e ) {
            log.info("remove item:" + object);
            // Removes both the view and the item's border from the grid.
            grid.detachChild(object.view);
            object.release();
        }
    }
    
    private class DragAndDropHandler implements DragAndDropListener {
 
        public DragAndDropHandler() {
        }
 
        /**
         * Looks up the item under the contact point; returning null starts no drag.
         */
        public Draggable onDragDetected(DragEvent event) {
            log.info(container.getId() + ":onDragDetected(" + event + ")");     
                     
            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());
            log.info("hit cell:" + slot);
            Item hit = null;
            for( Item item : items.getArray() ) {
                if( item.contains(slot.x, slot.y) ) {
                    hit = item;
                    break;
                }
            }
            log.info("   hit:" + hit);

            if( hit == null ) {
                return null;
            }
            
            grid.setActive(true);
            // The item is stored in the session so later callbacks, including those of another
            // container's handler, can read it as "item".
            event.getSession().set("item", hit);                       
            event.getSession().set("gridLocation", hit);                       
            // A second border marks the target slot during the drag, separate from the item's own
            // border.
            ObjectBorder dragBorder = new ObjectBorder(grid, hit.view.getItemType());
            dragBorder.attach();
            
            // position it where it is in the grid
            Vector3f world = hit.view.getWorldTranslation();
            Vector3f loc = parent.getContainerRoot().worldToLocal(world, null);
            hit.view.setLocalTranslation(loc);
            
            // And pop it out to the container root so it is on top
            parent.getContainerRoot().attachChild(hit.view);
            
            return new ItemDraggable(event.getViewPort(), hit, dragBorder, event.getLocation());
        }
 
        /**
         * Moves the drag border onto this grid when a drag comes in, whichever container it
         * started from.
         */
        public void onDragEnter(DragEvent event) {
            log.info(container.getId() + ":+++++++ onDragEnter(" + event + ")");
            grid.setActive(true);

            DragSession session = event.getSession();
            ItemDraggable draggable = (ItemDraggable)session.getDraggable();
            draggable.border.setParentGrid(grid);
            draggable.border.attach();
        }
 
        public void onDragExit(DragEvent event) {
            log.info(container.getId() + ":------- onDragExit(" + event + ")");
            
            DragSession session = event.getSession();
            ItemDraggable draggable = (ItemDraggable)session.getDraggable();
            draggable.border.detach();
            
            grid.setActive(false);
        }
 
        /**
         * The target slot comes from the dragged view's position, not from the cursor. Math.round
         * snaps to the nearest slot: local (12.6, -7.4) gives (3, 1).
         */
        public void onDragOver(DragEvent event) {
            log.info(container.getId() + ":onDragOver(" + event + ")");     
 
            DragSession session = event.getSession();
            Item item = session.get("item", (Item)null);
            final ItemType type = item.view.getItemType();

            getCellLocation(event.getCollision().getContactPoint());
                        
            // Position the border
            Vector3f loc = grid.worldToLocal(item.view.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x/cellSize);
            int ySlot = Math.round(-loc.y/cellSize);            
            
            boolean valid = true;
            // Bounds check: with containerWidth 47, a 3-wide item at xSlot 45 reaches 48 and gives
            // NoTarget without moving the border.
            if( xSlot < 0 || ySlot < 0 ) {
                valid = false;
            } else if( xSlot+type.getXSlots() > containerWidth ) {
                valid = false;
            } else if( ySlot+type.getYSlots() > containerHeight ) {
                valid = false;            
            }
 
            if( !valid ) {
                event.getSession().setDragStatus(DragStatus.NoTarget);
                return;
            } 
            
            ItemDraggable draggable = (ItemDraggable)session.getDraggable();
            draggable.border.setPosition(xSlot, ySlot);
            
            Item overlap = null;
            // The dragged item is skipped so a move that overlaps its own old footprint still
            // counts as valid; overlap uses footprints, not shapes.
            for( Item it : items.getArray() ) {
                if( it == item ) {
                    continue;
                }
                if( it.intersects(xSlot, ySlot, type.getXSlots(), type.getYSlots()) ) {
                    overlap = it;
                    break;
                }
            }
            log.info("overlap:" + overlap);
            
            if( overlap == null ) {
                event.getSession().setDragStatus(DragStatus.ValidTarget);            
            } else {
                event.getSession().setDragStatus(DragStatus.InvalidTarget);
            }
        }
 
        /**
         * Sends the rounded slot to the container item's "drop" action; this method does not move
         * the view itself.
         */
        public void onDrop(DragEvent event) {
            log.info(container.getId() + ":onDrop(" + event + ")");
            
            DragSession session = event.getSession();
            Item item = session.get("item", (Item)null);
            item.view.getItemType();
 
            getCellLocation(event.getCollision().getContactPoint());
                        
            Vector3f loc = grid.worldToLocal(item.view.getWorldTranslation(), null);

            int xSlot = Math.round(loc.x/cellSize);
            int ySlot = Math.round(-loc.y/cellSize);
            
            boolean valid = true;
            if( valid ) {
                // Do the drop adjusting the location
                containerItem.runAction("drop", item.entity.getId(), xSlot, ySlot);
            } else {
                event.getSession().setDragStatus(DragStatus.InvalidTarget);
            }  
        }
 
        /**
         * Runs when the drag ends; it clears the grid highlight and removes the target border.
         */
        public void onDragDone(DragEvent event) {
            log.info(container.getId() + ":onDragDone(" + event + ")");
            grid.setActive(false);
            
            DragSession session = event.getSession();
            log.info(" status:" + session.getDragStatus() + "  drop target:" + session.getDropTarget());
            log.info("  grid:" + grid);
            
            ItemDraggable draggable = (ItemDraggable)session.getDraggable();
            draggable.border.detach();
            
            // With no target, or with this grid as the target, the view goes back under the grid
            // and update places it from its current ContainedIn; updatePosition leaves it unmoved
            // if that names another container.
            if( session.getDropTarget() == null ) {
                // We are letting it go entirely -- so let it back to us                
                Item item = session.get("item", (Item)null);
                grid.attachChild(item.view);
                item.update();
            } else if( session.getDropTarget() == grid ) {
                // We were dropped on _our_ grid, so let it move back here
                Item item = session.get("item", (Item)null);
                grid.attachChild(item.view);
                item.update();
            }
        }
    }

    /**
     * Draggable that moves the item's view with the cursor and tints the target border as the drag
     * status changes.
     */
    private class ItemDraggable extends DefaultDraggable {        
        private Item item;
        private ObjectBorder border;
        
        public ItemDraggable( ViewPort viewPort, Item item, ObjectBorder border, Vector2f start ) {
            super(viewPort, item.view, start);
            if( item.view == null ) {
                throw new IllegalArgumentException("Item view is null:" + item);
            } 
            this.item = item;
            this.border = border;
        }

        public void updateDragStatus( DragStatus status ) {
            log.info("updateDragStatus(" + status + ")");
            // Invalid targets use the red tint, valid ones the pending tint, and any other status
            // uses a fully transparent color that hides the border.
            switch( status ) {
                case InvalidTarget:
                    border.material.setColor(invalidColor);
                    break;
                case ValidTarget:
                    border.material.setColor(pendingColor);
                    break;
                default:
                    border.material.setColor(nullColor);
                    break;
            }
        }
        
        public void release() {
        }
    }     
    
    /**
     * Turns small-movement right-button releases (button index 1) on the grid into item action
     * requests.
     */
    private class ClickHandler extends DefaultCursorListener {
 
        private int contextButton = 1;
        private float xDown;
        private float yDown;
        private CollisionResult lastCollision;
 
        public ClickHandler() {
        }

        protected void click( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() == contextButton ) {
            
                log.info("Context popup:" + lastCollision);
                if( lastCollision == null ) {
                    return;
                }
            
                // The hit point comes from the last cursor motion, so a click before any motion
                // over the grid does nothing.
                Vec3i slot = getCellLocation(lastCollision.getContactPoint());
                log.info("hit cell:" + slot);
                Item hit = null;
                for( Item item : items.getArray() ) {
                    if( item.contains(slot.x, slot.y) ) {
                        hit = item;
                        break;
                    }
                }
                log.info("   hit:" + hit);
                if( hit == null ) {
                    return;
                }

                // Clears open popups before the action menu for the hit item is requested.
                parent.clearPopups();
                containerItem.runAction("itemActions", hit.entity.getId());
                return;
            }
        }
 
        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // Remembers the latest hit on the grid for use by click.
            lastCollision = event.getCollision();
        }
 
        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            if( event.getButtonIndex() == contextButton ) {
            }
        
            if( event.isPressed() ) {
                xDown = event.getX();
                yDown = event.getY();
            } else {
                float x = event.getX();
                float y = event.getY();
            
                // Counts as a click only if the release is within 3 pixels of the press on both
                // axes: press (100,200) and release (102,201) is a click, but release (104,200) is
                // not.
                if( Math.abs(x-xDown) < 3 && Math.abs(y-yDown) < 3 ) {
                    // it's a click
                    click( event, target, capture );
                }
            }
        }
    }
}
