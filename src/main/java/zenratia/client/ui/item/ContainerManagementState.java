/*
 * Mirrors the entity data under one or more root containers into client-side Item, ItemContainer
 * and ContainerSection objects. Each root gets a RootManager with a TreeContainer, which arranges
 * entities whose ContainedIn root matches into TreeNodes by parent container. Two
 * AttributeContainers feed ShapeInfo and ObjectName into the same nodes. All three share the nodes
 * map, so a component may reach a node before it has a manager and is queued until the
 * TreeContainer assigns one. Managers turn tree links and components into calls on the view
 * objects, and update polls every container each frame.
 */
package zenratia.client.ui.item;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import zenratia.client.BackgroundRetrieverState;
import zenratia.client.GameSessionState;
import zenratia.es.ContainedIn;
import zenratia.es.ObjectName;
import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up item tracking for item containers, one for each
 * root container.
 *
 */
public class ContainerManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ContainerManagementState.class);

    private EntityData ed;
    private ItemViewState itemViews;
    private BackgroundRetrieverState retriever;    
    
    /**
     * Holds one RootManager per root passed to addContainerRoot; nothing here removes entries.
     */
    private Map<EntityId, RootManager> rootIndex = new HashMap<>();
    /**
     * Nodes by entity id, shared by every root's tree and attribute containers so that all of them
     * meet on the same TreeNode for an entity.
     */
    private Map<EntityId, TreeNode> nodes = new HashMap<>();

    /**
     * The resolvers are set from outside and called by ItemManager and ContainerManager when a
     * shape arrives; they hand their results back through the given Consumer.
     */
    private BiConsumer<ShapeInfo, Consumer<Spatial>> shapeResolver;
    private BiConsumer<EntityId, Consumer<InventorySize2d>> itemSizeResolver;
    private BiConsumer<EntityId, Consumer<InventorySize2d>> containerSizeResolver;
     
    public ContainerManagementState() {
    }
    
    /**
     * An EntityData given here is kept; otherwise initialize takes it from GameSessionState.
     */
    public ContainerManagementState( EntityData ed ) {
        this.ed = ed;
    }
    
    public void setShapeResolver( BiConsumer<ShapeInfo, Consumer<Spatial>> shapeResolver ) {
        this.shapeResolver = shapeResolver;
    }

    public void setItemSizeResolver( BiConsumer<EntityId, Consumer<InventorySize2d>> itemSizeResolver ) {
        this.itemSizeResolver = itemSizeResolver;
    }

    public void setContainerSizeResolver( BiConsumer<EntityId, Consumer<InventorySize2d>> containerSizeResolver ) {
        this.containerSizeResolver = containerSizeResolver;
    }

    /**
     * Adding a root twice is ignored. Managers start right away only while initialized and
     * enabled; otherwise onEnable starts them.
     */
    public void addContainerRoot( EntityId root ) {
        RootManager manager = rootIndex.get(root);
        if( manager != null )
            return;
            
        manager = new RootManager(ed, root);            
        rootIndex.put(root, manager);        
        // itemViews is only set in initialize, and managers need it because ContainerManager
        // registers with it when it is created.
        if( itemViews != null && isEnabled() ) {
            manager.start();
        }
    }    

    @Override
    protected void initialize( Application app ) {
        log.info("initialize()");
        if( ed == null ) {            
            this.ed = getState(GameSessionState.class, true).getEntityData();
        }
        this.itemViews = getState(ItemViewState.class, true);
        this.retriever = getState(BackgroundRetrieverState.class, true);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        // Catch any missed roots
        for( RootManager manager : rootIndex.values() ) {
            manager.start();
        }
    }

    @Override
    protected void onDisable() {
        for( RootManager manager : rootIndex.values() ) {
            log.info("--------manager:" + manager);
            // Logs each root's whole tree before its containers are stopped.
            dump("", manager.tree.rootNode);
            manager.stop();
        }
    }

    /**
     * BaseAppState only calls this while the state is enabled, so stopped containers are not
     * polled.
     */
    public void update( float tpf ) {
        for( RootManager manager : rootIndex.values() ) {
            manager.update();
        }
    }
    
    protected void dump( String indent, TreeNode node ) {
        log.info(indent + node);
        for( TreeNode child : node.children ) {
            dump(indent + "  ", child);
        }
    }
    
    /**
     * Returns null for an unknown id unless create is true, in which case a new node is stored and
     * returned.
     */
    protected TreeNode getTreeNode( EntityId id, boolean create ) {
        TreeNode result = nodes.get(id);
        if( result == null && create ) {
            result = new TreeNode(id);
            nodes.put(id, result);
        }
        return result;
    }
    
    /**
     * One node per entity, linking it to its parent container and its children and holding at most
     * one manager. Tree links are kept even while managers are missing, so whichever side gets its
     * manager later can connect the view objects.
     */
    private class TreeNode {

        private EntityId entityId;
        private TreeNode parent;
        private List<TreeNode> children = new ArrayList<>();
        private AbstractManager manager;

        /**
         * Components that arrive before the manager is set; setManager replays them in arrival
         * order.
         */
        private List<Runnable> pending = new ArrayList<>();        
        /**
         * Counts TreeContainer adds against removes; when it falls back to zero, the node detaches
         * from its parent and releases its manager.
         */
        private int useCount = 0;

        public TreeNode( EntityId id ) {
            this.entityId = id;
        }
        
        public EntityId getEntityId() {
            return entityId;
        }
        
        public EntityId getParentId() {
            return parent == null ? null : parent.entityId;
        }
        
        public TreeNode getParent() {        
            return parent;
        }
        
        public AbstractManager getManager() {
            return manager;
        }
        
        public void setManager( AbstractManager manager ) {
            // A node's manager type is fixed for its life; a later add with a different type only
            // logs a warning in addObject.
            if( this.manager != null ) {
                throw new IllegalStateException("Node already has a manager:" + this.manager);
            }
            this.manager = manager;

            // Run the pending updates
            for( Runnable r : pending ) {
                if( log.isTraceEnabled() ) {
                    log.trace("applying pending:" + r + " to:" + entityId);
                }
                // The queued lambdas read the manager field when they run, so the field must be
                // assigned first, as above.
                r.run();
            }
            pending.clear();
            
            // Add all of the children
            for( TreeNode child : children ) {
                if( child.manager != null ) {
                    manager.addChild(child.manager);
                }
            }
            
            // Add to the parent node
            if( parent != null && parent.manager != null ) {
                parent.manager.addChild(manager);
            }
        }
        
        public void addChild( TreeNode child ) {
            log.info("addChild(" + child.entityId + ") to:" + entityId);

            // A node must first be removed from its old parent; updateHierarchy does that before
            // calling this.
            if( child.parent != null ) {
                throw new IllegalStateException("Child is still in another node:" + child.parent);
            }
            
            // A bit of redundancy to make moving things easier.
            child.parent = this;
            children.add(child);
            
            // View objects are only linked when both ends have managers; otherwise setManager
            // links them later.
            if( manager != null && child.manager != null ) {
                manager.addChild(child.manager);
            }
        }
        
        public void removeChild( TreeNode child ) {
            log.info("removeChild(" + child.entityId + ") from:" + entityId);

            if( child.parent == null ) {
                throw new IllegalStateException("Child has no parent, child:" + child);
            }
            if( child.parent != this ) {
                throw new IllegalStateException("Child belongs to different parent:" + child.parent
                    + " this:" + this);
            }
            
            // A bit of redundancy to make moving things easier.
            child.parent = null;
            children.remove(child);
            
            if( manager != null && child.manager != null ) {
                manager.removeChild(child.manager);
            }
        }
        
        /**
         * Called by both container kinds; with no manager yet the component is queued, so
         * ShapeInfo or ObjectName may arrive before ContainedIn.
         */
        public void update( EntityComponent component ) {
            if( manager != null ) {
                manager.set(component);
            } else {
                pending.add(()->{
                    manager.set(component);
                });
            }
        }
        
        public void acquire() {
            useCount++;
        }
        
        /**
         * Returns true only on the release that drops the count to zero. The node stays in the
         * nodes map, so a later add for the same entity finds the same node with its old manager.
         */
        public boolean release() {
            useCount--;
            if( useCount < 0 ) {
                throw new IllegalStateException("More releases than acquires for:" + entityId);
            }
            if( useCount == 0 ) {
                // Remove self from parent if it is still there
                if( parent != null ) {
                    parent.removeChild(this);
                }
                // Release all resources and cleanup
                if( manager != null ) {
                    manager.release();
                }
                return true;
            }
            return false;
        }
        
        @Override
        public String toString() {
            // Only a node that was never given a manager prints this, such as a root node whose
            // own entity has no matching ContainedIn.
            if( manager == null ) {
                return "null root";
            }
            return manager.toString();
        }
    }    

    /**
     * Base for the per-entity view adapters. The default child and release hooks do nothing, and
     * only the name is handled for every type.
     */
    private abstract class AbstractManager {
        private final EntityId entityId;
        private String name;

        protected AbstractManager( EntityId entityId ) {
            this.entityId = entityId;
        }
        
        public EntityId getEntityId() {
            return entityId;
        }
        
        /**
         * The type codes follow ContainedIn.getType as chosen in addObject: 0 is an item, 1 a
         * container and 2 a section.
         */
        public abstract boolean isType( int type );

        public String getName() {
            return name;
        }

        protected void setName( String name ) {
            this.name = name;
        }

        public void set( EntityComponent component ) {
            if( component instanceof ObjectName ) {
                int nameId = ((ObjectName)component).getNameId();
                // The name arrives as an id; the background retriever looks it up and calls
                // setName with the text when it has it.
                retriever.getString(nameId, this::setName);
            }
        }

        public void addChild( AbstractManager child ) {
        }
        
        public void removeChild( AbstractManager child ) {
        }
        
        public void release() {
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + "[entityId:" + entityId + "]";
        }
    }
    
    /**
     * Wraps a ContainerSection; only item children affect it, and its name is copied into the
     * section.
     */
    private class SectionManager extends AbstractManager {
        private ContainerSection section;

        public SectionManager( EntityId entityId ) {
            super(entityId);
            this.section = new ContainerSection(entityId);
        }
        
        public ContainerSection getSection() {
            return section;
        }

        @Override
        public boolean isType( int type ) {
            // 2 is the section type
            return type == 2;
        }

        @Override
        protected void setName( String name ) {
            super.setName(name);
            section.setName(name);
        }
 
        @Override 
        public void addChild( AbstractManager child ) {
            if( child instanceof ItemManager ) {
                section.add(((ItemManager)child).getItem());
            }
        }
        
        @Override 
        public void removeChild( AbstractManager child ) {
            if( child instanceof ItemManager ) {
                section.remove(((ItemManager)child).getItem());
            }
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[name:" + getName()
                   + ", entityId:" + getEntityId() + "]"; 
        }    
    }
    
    /**
     * Wraps an Item and fills it from the ShapeInfo and ContainedIn components.
     */
    private class ItemManager extends AbstractManager {
        private Item item;
        private ShapeInfo shape; 

        public ItemManager( EntityId entityId ) {
            super(entityId);
            this.item = new Item(entityId, null);
        }
        
        public Item getItem() {
            return item;
        }

        @Override
        public boolean isType( int type ) {
            // 0 is the plain item type
            return type == 0;
        }

        @Override
        public void set( EntityComponent component ) {
            // The base call handles ObjectName; the shape or slot is then applied here.
            super.set(component);
            if( component instanceof ShapeInfo ) {
                setShape((ShapeInfo)component);
            } else if( component instanceof ContainedIn ) {
                setContainedIn((ContainedIn)component);
            }
        }

        protected ShapeInfo getShape() {
            return shape;
        }

        protected void setShape( ShapeInfo shape ) {
            
            // Skips repeat deliveries of an equal shape so the resolvers are not asked again.
            if( Objects.equals(this.shape, shape) ) {
                return;
            }
            this.shape = shape;
            shapeResolver.accept(shape, item::setModel);
            // The size callback is not applied directly but enqueued on the application, so the
            // Item changes during a later pass of the application's update thread.
            itemSizeResolver.accept(getEntityId(), (size)->{
                        ContainerManagementState.this.getApplication().enqueue(()->{
                            item.setItemSize(size);
                        });
                    });
        }

        protected void setContainedIn( ContainedIn containedIn ) {
            // The slot comes from the x and y of ContainedIn, with z fixed at 0.
            item.setSlot(new Vec3i(containedIn.getX(), containedIn.getY(), 0));
            // The stack size is clamped to at least one, so a maxStackSize of 0 or a negative
            // value gives a max count of 1.
            item.setMaxCount(Math.max(1, containedIn.getMaxStackSize()));
        }

        @Override
        public String toString() {
            String shapeString = shape == null ? null : shape.toString(ed);
            if( getName() == null ) { 
                return getClass().getSimpleName() + "[entityId:" + getEntityId()
                        + ", item:" + item + "]"; 
            }           
            return getClass().getSimpleName() + "[name:" + getName()
                   + ", entityId:" + getEntityId()
                   + ", item:" + item + "]"; 
        }    
    }    
    
    /**
     * A container is also an item: it keeps the Item from ItemManager, wraps it in an
     * ItemContainer, and accepts both items and sections as children.
     */
    private class ContainerManager extends ItemManager {
        private ItemContainer container;

        public ContainerManager( EntityId entityId ) {
            super(entityId);
            this.container = new ItemContainer(entityId, getItem());
            container.setContainerPosition(new Vec3d(5,5,0));
            // Registers with the view state as soon as it is made, which needs initialize to have
            // run. Managers are only made after a root manager starts, and this state starts them
            // only once itemViews is set.
            itemViews.addItemContainer(container);
        }
        
        public ItemContainer getContainer() {
            return container;
        }

        @Override
        public boolean isType( int type ) {
            // 1 is the container type
            return type == 1;
        }

        @Override 
        public void addChild( AbstractManager child ) {
            if( child instanceof ItemManager ) {
                container.add(((ItemManager)child).getItem());
            } else if( child instanceof SectionManager ) {
                container.addSection(((SectionManager)child).getSection());
            }
        }
        
        @Override 
        public void removeChild( AbstractManager child ) {
            if( child instanceof ItemManager ) {
                container.remove(((ItemManager)child).getItem());
            } else if( child instanceof SectionManager ) {
                container.getSections().remove(((SectionManager)child).getSection());
            }
        }

        @Override
        public void set( EntityComponent component ) {
            super.set(component);
        }

        @Override
        protected void setShape( ShapeInfo shape ) {
            super.setShape(shape);
            // After the item's shape and size are resolved, the container's own grid size is
            // resolved the same way and is also applied on the application thread.
            containerSizeResolver.accept(getEntityId(), (size)->{
                        ContainerManagementState.this.getApplication().enqueue(()->{
                            container.setContainerSize(size);
                        });
                    });
        }

        @Override
        public String toString() {
            String shapeString = getShape() == null ? null : getShape().toString(ed);
            if( getName() == null ) {
                return getClass().getSimpleName() + "[entityId:" + getEntityId()
                        + ", container:" + container + "]";            
            }
            return getClass().getSimpleName() + "[name:" + getName()
                   + ", entityId:" + getEntityId()
                   + ", container:" + container + "]";
        }    
    }    

    /**
     * Tracks every entity whose ContainedIn root is this root; it owns the use count of their
     * nodes and sets their managers and parent links.
     */
    private class TreeContainer extends EntityContainer<TreeNode> {
    
        private EntityId rootId;
        private TreeNode rootNode;

        @SuppressWarnings("unchecked")
        public TreeContainer( EntityData ed, EntityId rootId ) {
            super(ed, ContainedIn.class);
            this.rootId = rootId;
            // The root gets a node at once so the dump in onDisable has a starting point; it only
            // gets a manager if the root entity itself passes the filter.
            this.rootNode = getTreeNode(rootId, true);
            
            setFilter(Filters.fieldEquals(ContainedIn.class, "root", rootId));
        }

        @Override
        public TreeNode[] getArray() {
            return super.getArray();
        }
        
        protected void updateHierarchy( TreeNode object, EntityId parentId ) {
            // The same parent, including null for both, means no tree change. A slot change within
            // one container ends here, while the new slot still reaches the manager through update
            // in updateObject.
            if( Objects.equals(parentId, object.getParentId()) ) {
                // They're the same..
                // I guess maybe its set to the same value..
                // or maybe it moved within its container?            
                log.info("moved in the same container");
                return;
            }
        
            // Creating the parent node here lets a child attach to a container not yet seen; that
            // node gets its manager when the container's own entity is added.
            TreeNode newParent = parentId == null ? null : getTreeNode(parentId, true);

            // Only catches an entity naming itself as its container; longer loops are not checked.
            if( Objects.equals(parentId, object.getEntityId()) ) {
                // This is a cycle
                log.error("Cycle detected:" + object + " into:" + parentId);
                return;                
            }
 
            // Remove from the old parent if it has one            
            TreeNode oldParent = object.getParent();
            // Example: an item moving from container A to B is first removed from A's node and its
            // view object, then added to B's. TreeNode.addChild requires this order.
            if( oldParent != null ) {
                log.info("removing from:" + oldParent.getEntityId());
                oldParent.removeChild(object);
            }

            // Add to the parent
            if( newParent != null ) {
                log.info("adding to:" + newParent.getEntityId());
                newParent.addChild(object);
            }                
        }
        
        @Override
        protected TreeNode addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add node:" + e);
            }
            
            ContainedIn in = e.get(ContainedIn.class);
            
            TreeNode object = getTreeNode(e.getId(), true);
            
            // Each add is paired with one release in removeObject.
            object.acquire();
            if( object.getManager() != null ) {
                log.info("entity:" + e.getId() + " already has manager:" + object.getManager());
                if( !object.getManager().isType(in.getType()) ) {
                    log.warn("existing manager:" + object.getManager() + " does not match type:" + in.getType());
                }
            } else {
                // Types: 1 = container, 2 = section, anything else = item
                switch( in.getType() ) {
                    case 1:
                        object.setManager(new ContainerManager(e.getId()));
                        break;
                    case 2:
                        object.setManager(new SectionManager(e.getId()));
                        break;
                    case 0:
                    default:
                        object.setManager(new ItemManager(e.getId()));
                        break;
                                    
                }
            }
                        
            // After the manager exists, the parent link and ContainedIn go through the normal
            // update path, so the new manager receives the slot at once.
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( TreeNode object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("update node:" + object);
            }
            log.info("update node:" + object);
            
            ContainedIn containedIn = e.get(ContainedIn.class);

            // Update the hierarchy
            updateHierarchy(object, containedIn.getContainer());
            // Sent after the hierarchy change so the manager gets the slot and stack size for its
            // new place.
            object.update(containedIn);
        }

        @Override
        protected void removeObject( TreeNode object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("remove node:" + object);
            }
            
            log.info("remove node:" + object + "  containedIn:" + e.get(ContainedIn.class));
            
            // When this was the last use, the node leaves its parent and the manager's release
            // hook runs.
            object.release();
        }

    }
 
    /**
     * Feeds one component type for the same root into the shared nodes. It never acquires or
     * releases nodes, so node lifetime follows the TreeContainer alone.
     */
    private class AttributeContainer extends EntityContainer<TreeNode> {
    
        private EntityId rootId;
        private TreeNode rootNode;
        private Class<? extends EntityComponent> type;

        @SuppressWarnings("unchecked")
        public AttributeContainer( EntityData ed, Class<? extends EntityComponent> type, EntityId rootId ) {
            // An entity must have both ContainedIn and the given component type to be seen here.
            super(ed, ContainedIn.class, type);
            this.rootId = rootId;
            this.rootNode = getTreeNode(rootId, true);
            this.type = type;
            
            // Filter -> all contained within root by direct containers
            setFilter(Filters.fieldEquals(ContainedIn.class, "root", rootId));
        }

        @Override
        public TreeNode[] getArray() {
            return super.getArray();
        }
        
        @Override
        protected TreeNode addObject( Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("add attribute[" + type.getSimpleName() + "]:" + e);
            }
            TreeNode object = getTreeNode(e.getId(), true);            
            // The first value goes through the same path as later changes.
            updateObject(object, e);
            return object;
        }

        @Override
        protected void updateObject( TreeNode object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("update attribute[" + type.getSimpleName() + "]:" + e);
            }
            
            object.update(e.get(type));
        }

        @Override
        protected void removeObject( TreeNode object, Entity e ) {
            if( log.isTraceEnabled() ) {
                log.trace("remove attribute[" + type.getSimpleName() + "]:" + e);
            }
        }
    }

    /**
     * Bundles the tree container and the shape and name attribute containers for one root, and
     * starts, polls and stops them together.
     */
    private class RootManager {
    
        private EntityId rootId;
        private TreeContainer tree;
        private AttributeContainer[] attributes;

        public RootManager( EntityData ed, EntityId rootId ) {
            this.rootId = rootId;
            this.tree = new TreeContainer(ed, rootId);
            this.attributes = new AttributeContainer[] { new AttributeContainer(ed, ShapeInfo.class, rootId),
                                                         new AttributeContainer(ed, ObjectName.class, rootId) };
        }
        
        public void start() {
            // The order of these calls does not matter for correctness, since components reaching
            // a node without a manager are queued.
            tree.start();
            for( AttributeContainer c : attributes ) {
                c.start();
            }
        }
        
        public void update() {
            tree.update();
            for( AttributeContainer c : attributes ) {
                c.update();
            }        
        }
        
        public void stop() {
            tree.stop();
            for( AttributeContainer c : attributes ) {
                c.stop();
            }
        }
    }
}
