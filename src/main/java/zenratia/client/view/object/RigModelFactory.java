package zenratia.client.view.object;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParamOverride;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.crig.AttachmentPoint;
import com.simsilica.crig.CharacterRig;
import com.simsilica.crig.RigShape;
import com.simsilica.crig.jme.AnimComposerRig;
import com.simsilica.crig.jme.AttachmentControl;
import com.simsilica.crig.jme.SpatialRigType;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Objects;
import java.util.function.Function;

import zenratia.client.character.CharacterDecorator;
import zenratia.client.character.CharacterDecorators;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds rig-based models whose spatials are loaded on a worker thread and handed to the model
 * later on the update thread.
 */
public class RigModelFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger(RigModelFactory.class);
    
    private ShapeFactory<MBlockShape> shapeFactory;
    private AssetManager assets;
    private JobState workers;
    private Function<CellArrayId, CellArray> cellStorage;
 
    // Used to test if the entity ID matches the avatar id so that
    // the player's own rig can be hidden.
    private VersionedReference<EntityId> avatarIdRef;
        
    public RigModelFactory( ShapeFactory<MBlockShape> shapeFactory, AssetManager assets, 
                            VersionedReference<EntityId> avatarIdRef,
                            Function<CellArrayId, CellArray> cellStorage,
                            JobState workers ) {
        this.shapeFactory = shapeFactory;
        this.assets = assets;
        this.avatarIdRef = avatarIdRef;
        this.cellStorage = cellStorage;
        this.workers = workers;        
    }

    /**
     *  Creates the model and returns it immediately.  However,
     *  the model may not get any shape information applied to it
     *  for several frames, if at all.  (Since the shape name is
     *  a set of strings this can fail to load any number of ways.)
     */
    @Override
    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {        

        // Create the model directly
        RigModelImpl result = new RigModelImpl(entityId, name, shapeInfo);
        
        // Kick off a job to actually try to load the model and
        // apply the shape data.
        workers.execute(new ModelLoader(result, name, shapeInfo), -1);

        return result;
    }
    
    /**
     * True if any add-on has one of the appearance types "fab", "sc", "hc", "sv" or "fx". Only
     * those add-ons warrant creating a decorator.
     */
    protected boolean hasAppearanceStuff( ShapeName shapeName ) {
        for( ShapeName addOn : shapeName.getAddOns() ) {
            if( "fab".equals(addOn.getType()) ) {
                return true;
            }
            if( "sc".equals(addOn.getType()) ) {
                return true;
            }
            if( "hc".equals(addOn.getType()) ) {
                return true;
            }
            if( "sv".equals(addOn.getType()) ) {
                return true;
            }
            if( "fx".equals(addOn.getType()) ) {
                return true;
            }            
        }
        return false;
    }
    
    /**
     * Two-phase job: the heavy asset loading and decorating happen in runOnWorker, and the results
     * are pushed onto the model in runOnUpdate.
     */
    protected class ModelLoader implements Job {
        
        private final RigModelImpl target;
        private final ShapeName name;
        private final ShapeInfo shapeInfo;
        private CharacterDecorator decorator;
        
        // Some temporary result values
        private Spatial spatial; 
        private CharacterRig viewRig;
        
        public ModelLoader( RigModelImpl target, ShapeName name, ShapeInfo shapeInfo ) {
            this.target = target;
            this.name   = name;
            this.shapeInfo = shapeInfo;
            
            // Are there any appearance-related addons?
            if( hasAppearanceStuff(name) ) {
                // The decorator is created up front, on the calling thread, only when appearance
                // add-ons exist. Otherwise it stays null and decorating is skipped.
                decorator = CharacterDecorators.standardDecorators(assets, cellStorage);
            }
        }
        
        @Override
        public void runOnWorker() {
            try {
                // Load the physics shape which is the "master"
                // for the spatial view.
                RigShape shape = (RigShape)shapeFactory.createShape(name.getFullName(), 
                                                                    shapeInfo.getScale(), null);

                String assetName = name.getFullName() + ".j3o";
                spatial = assets.loadModel( assetName );
                spatial.setShadowMode(RenderQueue.ShadowMode.CastAndReceive);
                // The entity id is tagged on the root so that SpatialUtils.findOidSpatial can map
                // any picked child back to this entity.
                spatial.setUserData( "oid", target.getEntityId().getId() ); 

                spatial.setLocalScale((float)shapeInfo.getScale());
                
                // And now apply the pose to the rest state so we start
                // from a known good place.
                ((SpatialRigType)shape.getRigType()).configureSpatial(spatial);

                try {
                    viewRig = AnimComposerRig.createRig(spatial);
                } catch( IllegalArgumentException e ) {
                    log.warn( "Spatial has no character rig for:" + target, e );
                    // A model without an animation rig still loads. The decorator and model then
                    // receive a null rig.
                    viewRig = null;
                }
                
                if( decorator != null ) {
                    decorator.setRig(viewRig);
                    decorator.setSpatial(spatial);
                    decorator.setShapeName(name);
                    
                    // Decorating here is safe because the spatial is not yet attached to any scene
                    // graph.
                    decorator.apply();
                }

            } catch( Exception e ) {
                log.error( "Error loading:" + name + " for:" + target, e );
                // On any failure a red sphere of the shape's scale stands in, with a null rig, so
                // the entity stays visible.
                spatial = SpatialUtils.createDebugSphere("bad:" + target.getEntityId(), (float)shapeInfo.getScale(), ColorRGBA.Red, null);
            }
        }

        @Override
        public double runOnUpdate() {
            
            // Keep the rig and spatial on the target
            target.updateSpatial(spatial, viewRig);
            
            // And whatever the decorator might have finally been 
            // loaded...
            target.updateDecorator(name, decorator);
            
            // This value is returned to the job system, whose interpretation of it is not visible
            // here.
            return 0.1;
        }
    }
    
    /**
     * Reapplies a decorator after add-ons change on a model whose spatial already exists.
     */
    protected class DecoratorUpdater implements Job {
        
        private RigModelImpl target;
        private CharacterDecorator decorator;
        private Spatial spatial;
        private ShapeName shapeName;
        
        public DecoratorUpdater( RigModelImpl target, 
                                 CharacterDecorator decorator, Spatial spatial,
                                 ShapeName shapeName ) {
            this.target = target;
            this.decorator = decorator;
            this.spatial = spatial;
            this.shapeName = shapeName;
        }
        
        public void runOnWorker() {
            if( decorator == null ) {
                // A decorator is created lazily on the worker when the model never had one.
                decorator = CharacterDecorators.standardDecorators(assets, cellStorage);
            }
            decorator.setRig(target.getCharacterRig());
            decorator.setSpatial(spatial);
            decorator.setShapeName(shapeName);
            
            // A spatial already in a live scene graph must not be modified off the update thread,
            // so in that case apply is deferred to runOnUpdate.
            if( spatial.getParent() == null ) {
                // Not attached yet, so it is safe to apply from the worker.
                decorator.apply();
            }
        }

        @Override
        public double runOnUpdate() {
            // Keep the decorator, which may have just been created on the worker
            target.decorator = decorator;
            
            // If we're not part of a hierarchy then nothing is actually being displayed
            // and we should check back again later.
            if( spatial.getParent() != null && decorator.apply() ) {
                return 0.1;
            }
            return 0;
        }
    }
    
    protected class RigModelImpl extends AbstractModel implements RigModel {
    
        /**
         * This ColorRGBA is shared by reference with the material parameter override, so mutating
         * it in setLighting changes the shader value without re-adding the override.
         */
        private ColorRGBA localLighting = new ColorRGBA();
        private AttachmentPoint centerOfMass;
        private CharacterRig characterRig;
        private CharacterDecorator decorator;
    
        public RigModelImpl( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
            super(entityId, name, shapeInfo);
            // The avatar reference is read once at construction; a later change of avatar does not
            // re-hide or re-show existing models.
            if( Objects.equals(entityId, avatarIdRef.get()) ) {
                // It's your own rig so you always disable it
                setDynamicVisibility(false);
            }
        }
        
        @Override
        public CharacterRig getCharacterRig() {
            return characterRig;
        }
    
        @Override
        protected void onAddOnUpdate( ShapeName shapeName ) {
            super.onAddOnUpdate(shapeName);
            
            Spatial spatial = getSpatialHolder().getObject();
            // With no spatial yet, the pending ModelLoader compares shape names in updateDecorator
            // and handles the change there.
            if( spatial == null ) {
                return;
            }
       
            // Only appearance-related addons need a decorator
            if( !hasAppearanceStuff(shapeName) ) {
                decorator = null;
                return;
            }
            
            DecoratorUpdater updater = new DecoratorUpdater(this, decorator, spatial, shapeName);
            workers.execute(updater, -1);
        }        
        
        protected void updateDecorator( ShapeName loadName, CharacterDecorator decorator ) {
            
            // If the addons haven't changed in the intervening time
            // then this decorator will still work for us.
            if( Objects.equals(getShapeName(), loadName) ) {
                this.decorator = decorator;
                return;
            }
            
            // Otherwise, we need to run it again
            // If there don't appear to be any appearance addons then we don't care
            if( !RigModelFactory.this.hasAppearanceStuff(getShapeName()) ) {
                this.decorator = null;
                return;
            }
            
            // We need to re-start it.
            Spatial spatial = getSpatialHolder().getObject();
            // The loader's decorator is reused, or created if null, but rebuilt against the
            // current shape name.
            DecoratorUpdater updater = new DecoratorUpdater(this, decorator, spatial, getShapeName());
            workers.execute(updater, -1);
        }                
                
        protected void updateSpatial( Spatial spatial, CharacterRig characterRig ) {
            super.updateSpatial(spatial);
            
            // Add it to our model's spatial
            spatial.addMatParamOverride(new MatParamOverride(VarType.Vector4, "LocalLighting", localLighting));
            
            // Start out culled
            spatial.setCullHint(Spatial.CullHint.Always);
            
            // Store the center of mass for position adjustment
            AttachmentControl attachments = spatial.getControl( AttachmentControl.class );
            if( attachments != null ) {
                centerOfMass = attachments.getAttachment("com");
            }
            // centerOfMass is not reset when there are no attachments, so a previous spatial's
            // point can survive here.
            if( centerOfMass == null ) {
                log.warn( "Rig has no center of mass:" + this );
            }            
            
            log.info( "characterRig = " + characterRig );
            this.characterRig = characterRig;
        } 
        
        @Override
        public void setLighting(int lighting) {
            // Light components range 0 to 15 and are normalized to 0 to 1; for example, sun 15 and
            // red 3 give s=1.0 and r=0.2. Sun goes in the alpha channel.
            float s = LightUtils.sun(lighting) / 15f;
            float r = LightUtils.red(lighting) / 15f;
            float g = LightUtils.green(lighting) / 15f;
            float b = LightUtils.blue(lighting) / 15f;
            localLighting.set(r, g, b, s);
        }

        @Override
        public Vec3d getCenterOffset() {
            if( centerOfMass == null ) {
                return Vec3d.ZERO;
            }
            // The result is the attachment's world position minus the spatial's world position, so
            // it is an offset in world axes.
            centerOfMass.update();
            Vec3d com = centerOfMass.getTranslation();
            Spatial s = getSpatialHolder().getObject();
            com = com.subtract(new Vec3d( s.getWorldTranslation() ));
            return com;
        }         
    }
}
