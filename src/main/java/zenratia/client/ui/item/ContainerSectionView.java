/*
 * Displays one container section as a grid of item views and keeps those views in step with the
 * section's item list. The constructor takes a versioned reference to the list. Each
 * updateLogicalState polls that reference, rebuilds the entries when it changes, and lets every
 * entry poll its own item's size and slot. resetContainerSize builds the grid and moves existing
 * entries onto it. Drag-and-drop callbacks and cursor clicks turn contact points into cells,
 * hit-test them against the entries and report results to the ItemListener. The enabled flag
 * decides whether the grid carries the drag control and visible colors.
 */
package zenratia.client.ui.item;

import com.jme3.collision.CollisionResult;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.util.SafeArrayList;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.dnd.DragAndDropControl;
import com.simsilica.lemur.dnd.DragAndDropListener;
import com.simsilica.lemur.dnd.DragEvent;
import com.simsilica.lemur.dnd.DragSession;
import com.simsilica.lemur.dnd.DragStatus;
import com.simsilica.lemur.dnd.Draggable;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorListener;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import zenratia.client.ui.Grid;
import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerSectionView extends Node {

    static Logger log = LoggerFactory.getLogger(ContainerSectionView.class);

    /**
     * Node that a dragged item view is reparented under for the length of a drag, so that it can
     * move outside this grid.
     */
    private Node worldRoot;
    private ContainerSection section;
    
    private ColorRGBA gridColor = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    private ColorRGBA activeColor = new ColorRGBA(0.40784314f, 0.38039216f, 0.3019608f, 0.5f);    
    /**
     * Fully transparent; replaces the grid, active and border colors while the view is disabled.
     */
    private ColorRGBA invisibleColor = new ColorRGBA(0, 0, 0, 0);
 
    private ItemListener itemListener;
    private Grid grid;
    private InventorySize2d size;
    
    /**
     * One handler and one control are reused across grid rebuilds; only the grid they attach to
     * changes.
     */
    private DragAndDropHandler dndHandler = new DragAndDropHandler();
    private DragAndDropControl dndControl = new DragAndDropControl(dndHandler);
    private CursorObserver cursorObserver = new CursorObserver();

    /**
     * Maps each item's entity id to its entry; updateChildViews replaces the whole map on every
     * rebuild.
     */
    private Map<EntityId, ItemEntry> itemIndex = new HashMap<>();
    /**
     * Holds the same entries as itemIndex values, in a list whose array snapshot can be iterated
     * each frame while entries are added or removed.
     */
    private SafeArrayList<ItemEntry> entryArray = new SafeArrayList<>(ItemEntry.class);
    private VersionedReference<List<Item>> listRef;
    
    private boolean enabled = true;
 
    /**
     * The first updateChildViews runs before any grid exists, so new views stay unattached until
     * resetContainerSize supplies a grid.
     */
    public ContainerSectionView( Node worldRoot, ContainerSection section, ItemListener itemListener ) {
        log.info("---------new ContainerSectionView(" + section + ")");
        this.worldRoot = worldRoot;        
        this.section = section;
        this.itemListener = itemListener;

        this.listRef = section.createReference();          
        updateChildViews();
    }
    
    /**
     * Returns early when the flag is unchanged, so grid controls and border colors are only
     * touched on a real change.
     */
    public void setEnabled( boolean b ) {
        if( enabled == b ) {
            return;
        }
        this.enabled = b;
        resetGridEnabled();
        
        // And update the items too
        for( ItemEntry entry : itemIndex.values() ) {
            entry.setEnabled(isEnabled());
        }
    }
    
    /**
     * Does nothing until a grid exists; resetContainerSize calls it again so a new grid picks up
     * the current state. Removing dndControl is what stops drags from starting on a disabled
     * section.
     */
    protected void resetGridEnabled() {
        if( grid == null ) {
            return;
        }
        if( enabled ) {
            grid.addControl(dndControl);
            grid.setGridColor(gridColor);
            grid.setActiveColor(activeColor);
        } else {
            grid.removeControl(dndControl);
            grid.setGridColor(invisibleColor);
            grid.setActiveColor(invisibleColor);
        }
        grid.setEnabled(enabled);
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public ContainerSection getSection() {
        return section;
    }
    
    /**
     * Falls back to a 1x1x1 size until resetContainerSize has built a grid.
     */
    public Vec3d getGridSize() {
        return grid == null ? new Vec3d(1, 1, 1) : grid.getSize();
    }
    
    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        // Runs before the list check so that a pending multi-click fires against the entries as
        // they stood when it was clicked.
        cursorObserver.update();
        if( listRef.update() ) {
            updateChildViews();
        }

        // To avoid threading issues, we'll just iterate
        // over all of the entries and check... otherwise,
        // we'd need a thread-safe way to reset the size and
        // location.  There should never be enough items in the
        // inventory section to make this prohibitive.            
        for( ItemEntry entry : entryArray.getArray() ) {
            entry.update();
        }
    }

    /**
     * Diffs the current item list against itemIndex. For example, with entries A and B and a list
     * of B and C: B is found and struck from oldEntries, C gets a new entry, and A is released and
     * dropped from entryArray.
     */
    protected void updateChildViews() {
        // Remember the old entries
        Set<ItemEntry> oldEntries = new HashSet<>(itemIndex.values());
        
        // Prepare a new map for the next iteration
        Map<EntityId, ItemEntry> newEntries = new HashMap<>();
        
        for( Item item : listRef.get() ) {        
            ItemEntry entry = itemIndex.get(item.getEntityId());
            if( entry == null ) {
                // Add a new entry
                log.info("new ItemEntry for:" + item);
                entry = new ItemEntry(item);
                entry.setEnabled(isEnabled());
                entryArray.add(entry); 
            } else {
                // Remember that we found this one
                oldEntries.remove(entry);
            }
            
            // Make sure that the item is already attached
            // to the grid if it exists
            log.info("view parent:" + entry.view.getParent() + "  grid:" + grid);
            // While grid is null a fresh view's parent is also null, so this test fails and
            // attaching waits for resetContainerSize.
            if( entry.view.getParent() != grid ) {
                log.info("attaching entry:" + entry);
                grid.attachChild(entry.view);
            }
            newEntries.put(item.getEntityId(), entry);            
        }
        
        // All of the old entries that need to be removed
        // will still be in the old entities
        for( ItemEntry old : oldEntries ) {
            log.info("removing entry:" + old + "  view@:" + System.identityHashCode(old.view));
            old.release();
            entryArray.remove(old);
        }
        
        // Swapped in only at the end, so lookups during the loop still see the previous frame's
        // entries.
        itemIndex = newEntries;        
    }

    /**
     * Skips the rebuild when the size equals the current one, so repeated calls with the same size
     * keep the existing grid and its drag state.
     */
    public void resetContainerSize( InventorySize2d size ) {
        if( Objects.equals(this.size, size) ) {
            return;
        }     
        
        log.info(section.getEntityId() + " creating grid for size:" + size);
        this.size = size;         
            
        if( grid != null ) {
            // The old grid is detached and loses the drag control before the new one is built, so
            // only one grid responds to drags.
            grid.removeFromParent();
            grid.removeControl(dndControl);
        }
            
        grid = new Grid(size.getXSlots(), size.getYSlots(), 1.0f, 0.4f);
        
        grid.setGridColor(gridColor);
        grid.setActiveColor(activeColor);
        
        grid.setName("sectionGrid:" + section.getEntityId().getId());
        // Stores the section entity's numeric id on the grid as user data under the key "oid".
        grid.setUserData("oid", section.getEntityId().getId());
               
        // Applies the current enabled state, which may hide the colors just set and leave off the
        // drag control.
        resetGridEnabled();
                
        // Make sure all of the items are added to the new grid
        for( ItemEntry entry : itemIndex.values() ) {
            // Moves every existing view and border onto the new grid, since attaching a child
            // detaches it from the old grid.
            grid.attachChild(entry.view);
            entry.border.setParentGrid(grid);
        }
                 
        CursorEventControl.addListenersToSpatial(grid, cursorObserver);
        
        attachChild(grid);            
    }
    
    /**
     * Grid rows run down local -y, so y is negated, and both axes are truncated to whole cells.
     * For example, local (2.7, -1.3) gives cell (2, 1). Casting truncates toward zero, so a point
     * just left of or above the grid also maps to cell 0.
     */
    protected Vec3i getCellLocation( Vector3f world ) {
        Vector3f local = grid.worldToLocal(world, null);
        int xSlot = (int)local.x;
        int ySlot = (int)-local.y;
                
        return new Vec3i(xSlot, ySlot, 0);
    }
    
    /**
     * Linear scan that returns the first entry whose footprint covers the cell, or null for an
     * empty cell.
     */
    protected ItemEntry getItem( int xSlot, int ySlot ) {
        for( ItemEntry entry : itemIndex.values() ) {
            if( entry.item.contains(xSlot, ySlot) ) {
                return entry;   
            }
        }
        return null;
    }
    
    /**
     * Checks that a width-by-height block placed at the slot lies entirely inside the grid. For
     * example, in a 4x3 grid a 2x2 item at (3, 0) fails because 3 + 2 > 4. It is always false
     * before a size has been set.
     */
    protected boolean contains( int xSlot, int ySlot, int width, int height ) {
        if( size == null ) {
            return false;
        }
        if( xSlot < 0 || ySlot < 0 ) {
            return false;
        }
        if( xSlot + width > size.getXSlots() ) {
            return false;
        }
        if( ySlot + height > size.getYSlots() ) {
            return false;
        }
        return true;
    }
    
    /**
     * Skips the entry whose view is being dragged, so an item never blocks its own move; returns
     * the first overlapping entry, or null if none overlaps.
     */
    protected ItemEntry getIntersection( ItemView skip, int xSlot, int ySlot, int width, int height ) {
        for( ItemEntry entry : itemIndex.values() ) {
            if( entry.view == skip ) {
                continue;
            }
            if( entry.item.intersects( xSlot, ySlot, width, height ) ) {
                return entry;
            }
        }
        return null;    
    }
    
    /**
     * Ties one item to its view and border, and keeps versioned references to the item's size and
     * slot so that update only reacts to changes.
     */
    private class ItemEntry {
        private Item item;
        private ItemView view;
        private ItemBorder border;
        private VersionedReference<InventorySize2d> itemSizeRef;
        private VersionedReference<Vec3i> slotRef;
        private boolean enabled = true;
        
        public ItemEntry( Item item ) {
            this.item = item;
            view = new ItemView(item);
            itemSizeRef = item.createItemSizeRef();
            slotRef = item.createSlotRef();
            
            log.info("created ItemEntry()  @view:" + System.identityHashCode(view) );
            
            // Size goes first because updateSize creates the border that updateSlot positions.
            updateSize(itemSizeRef.get());
            updateSlot(slotRef.get());
        }

        protected void resetBorderState() {        
            if( enabled ) {
                // Default color
                border.setColor(null);
            } else {
                border.setColor(invisibleColor);
            }
        }
        
        /**
         * resetBorderState is only reached on a real change; the border starts in the enabled
         * state, which updateSize sets when it creates it.
         */
        public void setEnabled( boolean b ) {
            if( enabled == b ) {
                return;
            }
            this.enabled = b;
            resetBorderState();
        }

        public void update() {
            if( itemSizeRef.update() ) {
                updateSize(itemSizeRef.get());
            }
            if( slotRef.update() ) {
                updateSlot(slotRef.get());
            }
        }
        
        /**
         * Detaches the view and takes the border off its grid; the entry is not reused afterwards.
         */
        public void release() {
            log.info("release()  @view:" + System.identityHashCode(view) );
            view.removeFromParent();
            if( border != null ) {
                border.setParentGrid(null);
            }
        }        
        /**
         * The border is created once and resized afterwards. If the grid does not exist yet, its
         * parent grid is null until resetContainerSize assigns one.
         */
        protected void updateSize( InventorySize2d itemSize ) {
            if( border == null ) {
                border = new ItemBorder(itemSize.getXSlots(), itemSize.getYSlots());
                border.setParentGrid(ContainerSectionView.this.grid);
                resetBorderState();
            } else {
                border.setSize(itemSize.getXSlots(), itemSize.getYSlots());
            }
        }            
        
        /**
         * The view is re-attached to the grid if a drag left it elsewhere, such as under
         * worldRoot, but only once a grid exists.
         */
        protected void updateSlot( Vec3i slot ) {
            border.setPosition(slot.x, slot.y);
            if( view.getParent() != ContainerSectionView.this.grid
                && ContainerSectionView.this.grid != null ) {
                ContainerSectionView.this.grid.attachChild(view); 
            }
        }
    }    
 
    /**
     * Shares state between callbacks through the drag session: the dragged view under "item", the
     * section it came from, and a per-drag cache of combine answers.
     */
    private class DragAndDropHandler implements DragAndDropListener {
    
        private static final String SOURCE_SECTION = "sourceSection";
        private static final String CAN_COMBINE = "canCombine";
        
        public DragAndDropHandler() {
        }    
    
        /**
         * Returning null means the press was not on an item, so no drag starts.
         */
        public Draggable onDragDetected( DragEvent event ) {
            log.info(section.getEntityId() + ":onDragDetected(" + event + ")");
            Vec3i slot = getCellLocation(event.getCollision().getContactPoint());
            log.info("hit cell:" + slot);
            
            ItemEntry hit = getItem(slot.x, slot.y);                
            log.info("   hit:" + hit);                
            if( hit == null ) {
                return null;
            }
            
            // This grid is active now because we will be interacting
            // with it in some way.
            grid.setActive(true);
            
            // Give the item some info for tracking the action            
            event.getSession().set("item", hit.view);
            event.getSession().set(SOURCE_SECTION, section);
            // Starts empty on each drag and caches the listener's combine answer per target
            // entity, so each target is asked only once per drag.
            event.getSession().set(CAN_COMBINE, new HashMap<EntityId, Boolean>());
                         
            // Need to reparent the item up to the root node so
            // we don't get left with a bunch of world transforms
            Vector3f world = hit.view.getWorldTranslation();
            // The view keeps its world position when moved under worldRoot. The +0.25 on z lifts
            // it above the grid contents while it is dragged.
            Vector3f loc = worldRoot.worldToLocal(world, null);
            loc.z += 0.25;
            hit.view.setLocalTranslation(loc);
            worldRoot.attachChild(hit.view);
                           
            return new ItemDraggable(event.getViewPort(), hit.view, event.getLocation());                     
        }
 
        /**
         * Moves the drag's border preview onto this grid while the cursor is over it; onDragExit
         * detaches it again.
         */
        public void onDragEnter( DragEvent event ) {
            log.info(section.getEntityId() + ":+++++++ onDragEnter(" + event + ")");    
            
            grid.setActive(true);
            
            DragSession session = event.getSession();
            ItemDraggable draggable = (ItemDraggable)session.getDraggable(); 
            draggable.getBorder().setParentGrid(grid);
        }

        public void onDragExit( DragEvent event ) {
            log.info(section.getEntityId() + ":------- onDragExit(" + event + ")");
            DragSession session = event.getSession();
            ItemDraggable draggable = (ItemDraggable)session.getDraggable(); 
            draggable.getBorder().setParentGrid(null);            
            
            grid.setActive(false);
        }

        /**
         * The landing slot comes from the dragged view's own position, rounded to the nearest
         * cell, not from the cursor; targetSlot is only logged. For example, local (1.6, -2.4)
         * rounds to slot (2, 2).
         */
        public void onDragOver(DragEvent event) {
            log.info(section.getEntityId() + ":onDragOver(" + event + ")");
        
            DragSession session = event.getSession();
            ItemView itemView = session.get("item", (ItemView)null);

            Vec3i targetSlot = getCellLocation(event.getCollision().getContactPoint());
            log.info("  targetSlot:" + targetSlot);
                        
            Vector3f loc = grid.worldToLocal(itemView.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x);
            int ySlot = Math.round(-loc.y);
            ContainerSection source = session.get(SOURCE_SECTION, (ContainerSection)null);
 
            // If it is out of bounds then easy math
            InventorySize2d size = itemView.getItem().getItemSize();
            // A drop that would stick out of the grid is rejected before any overlap test.
            if( !contains( xSlot, ySlot, size.getXSlots(), size.getYSlots() ) ) {
                event.getSession().setDragStatus(DragStatus.NoTarget);
                return;
            }
            
            // Update the border to match the slot that it will
            // land on
            ItemDraggable draggable = (ItemDraggable)session.getDraggable();
            draggable.getBorder().setPosition(xSlot, ySlot);
            
            // Inside our bounds, if it intersects something then
            // we need to check the rules
            ItemEntry hit = getIntersection(itemView, xSlot, ySlot, size.getXSlots(), size.getYSlots());
            log.info("overlap:" + hit);
            if( hit == null ) {
                // Still a valid drop!                
                event.getSession().setDragStatus(DragStatus.ValidTarget);
            } else {
                // Figure out if the items can be combined
                Map<EntityId, Boolean> canCombine = session.get(CAN_COMBINE, (Map)null);
                Boolean allowed = canCombine.get(hit.item.getEntityId());
                // On the first hover over a target no answer is cached yet, so the drop is marked
                // invalid for now. The callback fills the cache, and later drag-over events pick
                // up its answer.
                if( allowed == null ) {
                    // Request a new value
                    itemListener.canCombine(itemView.getItem(), hit.item, 
                                            (b)->{ canCombine.put(hit.item.getEntityId(), b); } );
                }
 
                if( Boolean.TRUE.equals(allowed) ) {
                    event.getSession().setDragStatus(DragStatus.ValidTarget);                    
                } else {
                    event.getSession().setDragStatus(DragStatus.InvalidTarget);
                }
            }               
        }

        /**
         * Uses the same rounded slot as onDragOver. Overlap is tested again here, after the view
         * is placed.
         */
        public void onDrop( DragEvent event ) {
            log.info(section.getEntityId() + ":onDrop(" + event + ")");
            
            DragSession session = event.getSession();
            ItemView itemView = session.get("item", (ItemView)null);
            
            Vector3f loc = grid.worldToLocal(itemView.getWorldTranslation(), null);
            int xSlot = Math.round(loc.x);
            int ySlot = Math.round(-loc.y);
            Vec3i slot = new Vec3i(xSlot, ySlot, 0);
            ContainerSection source = session.get(SOURCE_SECTION, (ContainerSection)null);
            
            log.info("-----Dragged from:" + source.getEntityId() + " to:" + section.getEntityId()); 
            // The view is placed at the slot and attached to this grid before the listener is
            // told, so it shows at the drop point right away.
            itemView.forcePosition(slot);            
            grid.attachChild(itemView);            
                        
            // Check for overlap on drop
            InventorySize2d size = itemView.getItem().getItemSize();                                                
            ItemEntry hit = getIntersection(itemView, xSlot, ySlot, size.getXSlots(), size.getYSlots());
            // Any overlap at drop time is treated as a combine with the first overlapping entry;
            // otherwise it is a plain move from source to this section.
            if( hit != null ) {
                itemListener.combine(itemView.getItem(), hit.item, section);
            } else {                         
                itemListener.itemDropped(itemView.getItem(), source, section, slot ); 
            }
            
        }

        /**
         * When the drop found no target, the view is put back on this grid and reset, since
         * onDragDetected had moved it under worldRoot.
         */
        public void onDragDone( DragEvent event ) {
            log.info(section.getEntityId() + ":onDragDone(" + event + ")");
            
            grid.setActive(false);
 
            DragSession session = event.getSession();
            
            log.info(" status:" + session.getDragStatus() + "  drop target:" 
                       + session.getDropTarget());
            ItemDraggable draggable = (ItemDraggable)session.getDraggable();
 
            // If the drop target is null then we need to re-attach the
            // old data to our local container.
            if( session.getDropTarget() == null ) {
                log.info("null drop target, reattaching locally");
                ItemView itemView = session.get("item", (ItemView)null);
                
                // Re-attach it
                grid.attachChild(itemView);
                
                // Make sure it resets back to where it was
                itemView.reset();
            } else if( session.getDropTarget() == grid ) {
                log.info("we are the drop target, should already be attached");
            }               
        }    
    }

    /**
     * Groups left-button releases into multi-clicks. Each quick release raises clickCount, and the
     * group is reported once releases stop for clickTimeThreshold milliseconds. Releases from
     * other buttons are reported at once as single clicks.
     */
    private class CursorObserver extends DefaultCursorListener {
    
        private long nextIdle = 0;
        private CollisionResult lastCollision;
        private Vec3d press = new Vec3d();
        private Vec3d lastClick = new Vec3d();
        private int clickCount = 0;
        private long lastClickTime;
        /**
         * Squared distance: a release more than one unit away from its press counts as a drag, not
         * a click.
         */
        private double clickDistanceThresholdSq = 1 * 1;
        /**
         * Milliseconds allowed between releases of one multi-click, and the idle time after which
         * a pending group is reported.
         */
        private long clickTimeThreshold = 250;
        
        public CursorObserver() {
        }
        
        /**
         * Called every frame; reports the pending group once the current time passes nextIdle.
         */
        public void update() {
            if( clickCount == 0 ) {
                return;
            }
            long time = System.currentTimeMillis();
            if( time > nextIdle ) {
                closeClick();
            }
        } 
        
        /**
         * Hit-tests using the collision from the most recent cursor motion, not the button event;
         * a click on an empty cell is ignored.
         */
        protected void click( int buttonIndex, int count ) {              
            Vec3i slot = getCellLocation(lastCollision.getContactPoint());
            ItemEntry hit = getItem(slot.x, slot.y);                
            if( hit == null ) {          
                // Empty space click... for now, just return 
                log.info("click on:null");
                return;
            }           
            log.info("click(" + count + ") on:" + hit.item.getEntityId());
            itemListener.click(buttonIndex, count, section, hit.item, slot);
        }
        
        /**
         * Reports the pending count once and clears it, so a group is never reported twice.
         */
        protected void closeClick() {
            if( clickCount <= 0 ) {
                return;
            }
            click(0, clickCount);
            clickCount = 0;
        } 
        
        /**
         * Presses only record where the button went down; all of the decisions happen on release.
         */
        public void cursorButtonEvent(CursorButtonEvent event, Spatial target, Spatial capture) {
            if( event.isPressed() ) {
                // Record the down position
                press.set(event.getLocation().x, event.getLocation().y, 0);
                return;
            }
            Vec3d release = new Vec3d(event.getLocation().x, event.getLocation().y, 0);
            if( release.distanceSq(press) > clickDistanceThresholdSq ) {
                // Then it wasn't actually a click, but a drag, lame... 
                // So close any current clicks and then get out
                if( event.getButtonIndex() == 0 ) {
                    closeClick();
                }
                return;    
            }
            if( event.getButtonIndex() > 0 ) {
                // Alt button, probably for a context menu
                // close immediately
                click(event.getButtonIndex(), 1);
                return;
            }
 
            long time = System.currentTimeMillis();
            // For example, if the last release was at 900 ms and this one comes at 1000 ms, that
            // is within 250 ms, so clickCount becomes 2 and nextIdle becomes 1250. update then
            // reports click(0, 2) after 1250 ms.
            if( time > lastClickTime + clickTimeThreshold ) {
                // Then close the previous
                closeClick();
                clickCount = 1;
            } else {
                clickCount++;
            }            
            lastClickTime = System.currentTimeMillis();        
            nextIdle = time + clickTimeThreshold;
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            // Kept for click(), whose hit-test needs the point under the cursor.
            lastCollision = event.getCollision();
            super.cursorMoved(event, target, capture);
        }    
    }
}
