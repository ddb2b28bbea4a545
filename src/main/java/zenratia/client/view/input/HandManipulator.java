/*
 * Turns button presses, view changes and wheel steps into named actions sent through the game
 * session for the target entity. Presses pick along the view ray: first the nearest block, then
 * objects no farther than that block. The main and alt handlers send different action names for
 * object, block and empty hits. An alt press on an object records the click point and model
 * position in camera space; later view changes send dragStart, then drag updates rebuilt from the
 * current view, until the alt release sends dragEnd. A tooltip tracker picks again once its timer
 * runs out and asks for the default action of whatever is under the view.
 */
package zenratia.client.view.input;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.client.view.AvatarState;
import zenratia.client.view.object.ModelViewState;
import zenratia.client.view.object.PickedObject;
import zenratia.net.GameSession;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandManipulator implements ManipulatorType {

    static Logger log = LoggerFactory.getLogger(HandManipulator.class);

    private GameSession session;
    private EntityId target;
    private AvatarState avatar;
    private ModelViewState models;
    /**
     * Object grabbed by an alt press; while non-null, view changes drive dragging, and an alt
     * release or stopDragging resets it to null.
     */
    private ObjectHit selected;
    /**
     * True only between the first drag-producing view change (dragStart) and dragEnd; decides
     * whether an alt release ends a drag or sends a context action.
     */
    private boolean dragging;
    /**
     * Block under the view at the last alt press, kept even when an object was hit too, so the
     * release can send altClickBlock.
     */
    private BlockHit lastHit;
    /**
     * Hit from the last main press, or null when that press hit nothing; the release replays it
     * instead of picking again.
     */
    private WorldHit lastMainHit;
    /**
     * Called with null when a shown tooltip target is lost.
     */
    private Consumer<String> defaultAction;
 
    /**
     * Seconds to wait after any press or drag before the tooltip tracker picks again.
     */
    private float toolTipTimeout = 1;
    /**
     * Pick range for tooltips, shorter than the 10 used for button presses.
     */
    private int toolTipDistance = 3;
    private ToolTipTracker toolTipTracker = new ToolTipTracker();
    
    /**
     * Click point and model origin relative to the eye, in camera-facing coordinates; captured by
     * captureClick and reused by every drag update.
     */
    private Vec3d clickPos = new Vec3d();
    private Vec3d objectPos = new Vec3d();
    /**
     * Model rotation relative to the camera facing; wheel steps during a drag multiply extra yaw
     * into it.
     */
    private Quatd objectFacing = new Quatd();
    
    public HandManipulator( GameSession session, AvatarState avatar,
                            ModelViewState models, Consumer<String> defaultAction )
    {
        this.session = session;
        this.avatar = avatar;
        this.models = models;
        this.defaultAction = defaultAction;
    }
    
    @Override
    public void setTarget( EntityId target ) {
        this.target = target;
    }
    
    public EntityId getTarget() {
        return target;
    }
    
    protected GameSession getSession() {
        return session;
    }    

    @Override
    public void update( float tpf ) {
        toolTipTracker.update(tpf);
    }

    /**
     * Expresses the clicked point and the model position as offsets from the eye, then rotates
     * them by the inverse camera facing so they stay fixed to the view. For example, with the
     * object straight ahead, objectPos ends up along +z whatever the world direction. If the model
     * has no position, the method returns early and leaves the earlier offsets in place.
     */
    protected void captureClick() {
        Vec3d pos = models.getModelPosition(selected.entityId);
        log.info("Clicked model position:" + pos);
        if( pos == null ) {
            log.warn("Unabled to determine position of clicked model:" + selected);
            return;
        }
        Quatd orient = models.getModelRotation(selected.entityId);
    
        Vec3d avatarPos = avatar.getEyePosition();
        clickPos.set(selected.location).subtractLocal(avatarPos);
        objectPos.set(pos).subtractLocal(avatarPos);
        
        log.info( "Raw relative click pos:" + clickPos + "  objectPos:" + objectPos );
        
        // rotate the click pos and model pos into "in view" coords
        Quatd facing = avatar.getCameraFacing();
        log.info( "dir:" + facing.mult(new Vec3d(0,0,1)) );
        Quatd inverse = facing.inverse();
        inverse.mult(clickPos, clickPos);        
        inverse.mult(objectPos, objectPos);
        
        // And compute the relative rotation... it won't change while we're
        // dragging so we can save it now.                 
        objectFacing = inverse.mult(orient);       
                
        log.info("Click pos:" + clickPos + "  objectPos:" + objectPos);
    }
    
    /**
     * Inverse of captureClick: rotates the saved view-relative offsets by the given facing and
     * adds the given position, so the object follows the view as if rigidly attached. The array
     * order is entity, object position, object rotation, click position, and both dragStart and
     * drag receive it.
     */
    protected Object[] getDragArgs( Vec3d pos, Quatd facing ) {
        // Rotate the saved object and click relative positions back into
        // world space and add the current avatar position to them        
        Vec3d v1 = facing.mult(objectPos).addLocal(pos);
        Vec3d v2 = facing.mult(clickPos).addLocal(pos);
        
        // And do the same for the object rotation
        Quatd q = facing.mult(objectFacing);
        
        return new Object[] { selected.entityId, v1, q, v2 };
    }
    
    /**
     * Called on the first view change after an alt press on an object; sets dragging before
     * sending so the next change goes to drag.
     */
    protected void startDragging( Vec3d pos, Quatd facing ) {
        dragging = true;
        session.runAction( target, "dragStart", getDragArgs(pos, facing) ); 
    }
 
    protected void drag( Vec3d pos, Quatd facing ) {
        session.runAction( target, "drag", getDragArgs(pos, facing) ); 
    }
 
    /**
     * Clears selected so later view changes stop producing drag actions.
     */
    protected void stopDragging() {
        session.runAction( target, "dragEnd", new Object[] { selected.entityId } );
        dragging = false;
        selected = null;
    }

    protected void runAction( String action, Object... args ) {
        session.runAction( target, action, args );
    }

    /**
     * Only records the grab; nothing is sent until the view moves (dragStart) or the button is
     * released (contextAction).
     */
    protected void altPressObject( ObjectHit object ) {
        selected = object;
        captureClick();        
    }
    
    protected void altClickObject( ObjectHit object ) {
        session.runAction( target, "contextAction", new Object[] { object } ); 
    }

    protected void altPressBlock( BlockHit hit ) {
        session.runAction( target, "altPressBlock", new Object[] { hit } ); 
    }

    protected void altClickBlock( BlockHit hit ) {
        session.runAction( target, "altClickBlock", new Object[] { hit } ); 
    }

    protected void mainPressObject( ObjectHit object ) {
        session.runAction( target, "mainPressObject", new Object[] { object } ); 
    }

    protected void mainClickObject( ObjectHit object ) {
        session.runAction( target, "mainClickObject", new Object[] { object } ); 
    }

    protected void mainPressBlock( BlockHit hit ) {
        session.runAction( target, "mainPressBlock", new Object[] { hit } ); 
    }

    protected void mainClickBlock( BlockHit hit ) {
        session.runAction( target, "mainClickBlock", new Object[] { hit } ); 
    }
 
    protected void mainPress() {
        session.runAction( target, "mainPress", new Object[0] ); 
    }

    protected void mainClick() {
        session.runAction( target, "mainClick", new Object[0] ); 
    }

    protected void altPress() {
        session.runAction( target, "altPress", new Object[0] ); 
    }

    protected void altClick() {
        session.runAction( target, "altClick", new Object[0] ); 
    }

    @Override
    public void viewChanged( Vec3d pos, Quatd facing ) {
        if( selected != null ) {
            if( dragging ) {
                drag(pos, facing);
            } else {
                startDragging( pos, facing );                 
            }
            toolTipTracker.clear();
        } else {
            toolTipTracker.check();
        }
    }
    
    @Override
    public void activate( boolean pressed ) {
        toolTipTracker.clear();
        if( pressed ) {
            lastMainHit = pickWorld(10);  
            if( lastMainHit.object != null ) {
                log.info("object hit:" + lastMainHit.object);
                mainPressObject( lastMainHit.object );
            } else if( lastMainHit.blockHit != null ) {
                log.info("block hit:" + lastMainHit.blockHit);
                mainPressBlock( lastMainHit.blockHit );
            } else {
               // Marks an empty press so that the release sends mainClick.
               lastMainHit = null;
               mainPress(); 
            }  
        } else {
            // Note: no dragging on the main button
            if( lastMainHit != null ) {
                if( lastMainHit.object != null ) {
                    mainClickObject( lastMainHit.object );
                } else if( lastMainHit.blockHit != null ) {
                    mainClickBlock( lastMainHit.blockHit );
                } 
                lastMainHit = null;
            } else {
                mainClick();           
            }
        }
    }
    
    @Override
    public void altActivate( boolean pressed ) {
        toolTipTracker.clear();
        if( pressed ) {
            WorldHit hit = pickWorld(10);
            lastHit = hit.blockHit;
            if( hit.object != null ) {
                altPressObject( hit.object );
            } else if( lastHit != null ) {
                altPressBlock( lastHit );
            } else {
               lastHit = null;
               altPress(); 
            }  
        } else {
            if( selected != null ) {
                if( dragging ) {
                    log.info("Stop dragging");
                    stopDragging();
                } else {
                    altClickObject( selected );
                }
            } else if( lastHit != null ) {
                if( !dragging ) {
                    altClickBlock( lastHit );
                }
            } else {
                altClick();           
            }
            selected = null;
            lastHit = null;
        }
    }

    @Override
    public void change( int delta ) {
        if( dragging && selected != null ) {
            // Let's rotate the dragged object 
            Vec3d avatarPos = avatar.getEyePosition();
            Quatd facing = avatar.getCameraFacing();
            
            // Add to the objectFacing
            objectFacing = objectFacing.mult( new Quatd().fromAngles(0, delta*0.017453292519943295, 0) );                        
            
            session.runAction( target, "drag", getDragArgs(avatarPos, facing) );
            return;            
        } 
        session.runAction( target, "rotate", new Object[] { delta } ); 
    }
        
    /**
     * Only the first block intersection is examined, and its distance is rounded up: a block at
     * 9.2 counts as 10 and is kept for a limit of 10, while one at 10.2 counts as 11 and is
     * dropped. A kept block then shrinks the object pick range to that rounded distance, but never
     * below 1. Both fields of the result can be set; callers check the object first.
     */
    protected WorldHit pickWorld( int distance ) {
    
        Rayd view = avatar.getViewRay();
        
        WorldHit result = new WorldHit();
        Vec3d place = null;
        Vec3d angle = null;
        Iterator<BlockIterator.Intersection> it = avatar.pick(view, distance);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            if (log.isDebugEnabled())
                log.debug("hit:" + hit);
            
            double blockDistance = Math.ceil(view.getOrigin().distance(hit.getPoint()));
            if (log.isDebugEnabled())
                log.debug("blockDistance:" + blockDistance + "  hit:" + hit.getType() + "  normal:" + hit.getNormal());
                         
            // Only record the block if it is within the pick distance
            if( blockDistance <= distance ) {
                result.blockHit = new BlockHit(hit.getPoint(), hit.getBlock(), hit.getType(), hit.getCellValue(), hit.getNormal());
                place = hit.getPoint();
                angle = hit.getNormal();
 
                if (log.isDebugEnabled()) {
                    log.debug("origin:" + view.getOrigin());
                    log.debug("hit:" + place);
                    log.debug("distance:" + view.getOrigin().distance(place));
                }

                // Downgrade our clicking limit so that we don't cause a block
                // to pop in front of an object we just clicked.  
                // This check is not perfect and will not catch all cases.
                distance = (int)Math.max(1, blockDistance); 
            }
        }            
        
        if (log.isDebugEnabled())
            log.debug("Need to check for object hits from:" + view + "  limit:" + distance);
        
        // The avatar's own id is passed along with the ray and the possibly reduced limit.
        PickedObject picked = models.pickObject(avatar.getAvatarId(), view.getOrigin(), view.getDirection(), distance);
        if (log.isDebugEnabled())
            log.debug("Found:" + picked);
        if( picked != null ) {
            result.object = new ObjectHit(picked.entityId, picked.location, picked.normal);
        } else {
            result.object = null;
        }
        return result;
    }

    /**
     * Either field may be null; both null means nothing was in range.
     */
    protected static class WorldHit {
        BlockHit blockHit;
        ObjectHit object;
    }

    /**
     * timeToCheck starts at 0, so the first view change can pick right away. clear() restarts the
     * countdown from toolTipTimeout, and update fires one check when it runs out. Targets are
     * compared by entity id for objects and by block value for blocks, so moving across one object
     * doesn't resend the request.
     */
    private class ToolTipTracker {
        float timeToCheck;
        Object lastTarget;
        
        /**
         * Notifies defaultAction only when a tooltip target was shown, so repeated clears send a
         * single null.
         */
        public void clear() {
            if( lastTarget != null ) {
                lastTarget = null;
                defaultAction.accept(null);
            }
            timeToCheck = toolTipTimeout;
        }       
        
        /**
         * Does nothing while the countdown runs. An empty pick goes through clear(), which also
         * restarts the countdown.
         */
        public void check() {
            if( timeToCheck > 0 ) {
                return;
            }
            
            // Pick objects and world, if it's different than the last
            // then send a tooltip update request to the server.
            WorldHit newHit = pickWorld(toolTipDistance);
            if( newHit.object == null && newHit.blockHit == null ) {
                clear();
                return;
            }
            
            Object newTarget = null;
            if( newHit.object != null ) {
                newTarget = newHit.object.entityId;
            } else if( newHit.blockHit != null ) { 
                newTarget = newHit.blockHit.block;
            }

            // If it's the same then do nothing, because we know we are
            // already displaying the tooltip for it.
            if( Objects.equals(lastTarget, newTarget) ) {
                return;
            }            
            lastTarget = newTarget;
            
            if( newHit.object != null ) {
                session.runAction(target, "showDefaultObjectAction", new Object[] { newHit.object } ); 
            } else if( newHit.blockHit != null ) {
                session.runAction(target, "showDefaultBlockAction", new Object[] { newHit.blockHit } ); 
            }            
        }
 
        public void update( float tpf ) {
            if( timeToCheck > 0 ) {
                timeToCheck -= tpf;
                // Fires check once when the timer reaches or crosses zero; after that timeToCheck
                // stays at or below zero until clear().
                if( timeToCheck <= 0 ) {
                    check();
                }
            }
        }          
    }
}
