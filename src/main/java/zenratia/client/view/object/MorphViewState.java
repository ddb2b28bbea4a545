/*
 * Applies Morph components to the MixControl of assembly models. It watches ModelViewState for
 * created and released models, keeps one MorphView per assembly entity, and on each update pushes
 * that entity's morph mixes onto the control of its current spatial. Release is deferred: the
 * listener only detaches the model and queues the view, and update later removes views that still
 * have no model, so a model created again for the same entity before then keeps its view.
 * activeViews holds views with a model and mixers holds views whose spatial has a MixControl; both
 * sizes are shown as debug counts.
 */
package zenratia.client.view.object;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mphys.DynArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.assembly.MixControl;
import zenratia.client.GameSessionState;
import zenratia.es.Morph;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Listens for special entities that have say Morph components
 *  and applies them to the Spatials of their corresponding
 *  Model objects.
 *
 */
public class MorphViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger( MorphViewState.class );

    private EntityData ed;
    private Map<EntityId, MorphView> viewIndex = new HashMap<>();
    private DynArray<MorphView> activeViews = new DynArray<>(MorphView.class);
    /**
     * Views whose current spatial carries a MixControl; its size is shown as the Mixers count.
     */
    private Set<MorphView> mixers = new HashSet<>();
    private ModelObserver modelObserver = new ModelObserver();
    /**
     * Views whose model was released, checked and possibly removed at the start of the next
     * update.
     */
    private ConcurrentLinkedQueue<MorphView> checkRelease = new ConcurrentLinkedQueue<>();
    private ModelCounts counts;

    public MorphViewState() {
    }

    @Override
    protected void initialize( Application app ) {

        this.ed = getState(GameSessionState.class).getEntityData();

        getState(ModelViewState.class, true).addModelListener( modelObserver );
        this.counts = getState(ModelViewState.class, true).getModelCounts();
        counts.createView( "Assms" );
        counts.createView( "Mixers" );
    }

    @Override
    protected void cleanup(Application application) {
        if( getState(ModelViewState.class) != null ) {
            getState(ModelViewState.class, true).removeModelListener( modelObserver );
        }
        // Copied to an array first because removeView removes from viewIndex, which would break
        // iteration directly over its values.
        for( MorphView view : viewIndex.values().toArray(new MorphView[0]) ) {
            removeView( view );
        }
    }
    
    @Override  
    protected void onEnable() {
    }
    
    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        releasePending();
        for( MorphView view : activeViews.getArray() ) {
            view.update();
        }
        counts.updateCount( "Assms", activeViews.size() );
        counts.updateCount( "Mixers", mixers.size() );
    }

    protected void releasePending() {
        MorphView view = null;
        while( (view = checkRelease.poll()) != null ) {
            // If a model for this entity was created again between release and this check, model
            // is non-null and the view is kept.
            if( view.model == null ) {
                removeView( view );
            }
        }    
    }
    
    /**
     * Only the shape types asm and assembly get a MorphView; models of any other type are ignored
     * by the observer.
     */
    protected boolean isAssembly( Model model ) {
        String type = model.getShapeName().getType();
        if( "asm".equals(type) ) {
            return true;
        }
        if( "assembly".equals(type) ) {
            return true;
        }
        return false;
    }
    
    protected MorphView getView( EntityId entityId, boolean create ) {  
        MorphView view = viewIndex.get(entityId);
        if( view == null && create ) {
            view = new MorphView( entityId );
            viewIndex.put( entityId, view );
        }
        return view;
    }

    protected void removeView( MorphView view ) {
        viewIndex.remove( view.entityId );
        // release closes the view's Morph entity set if one is open.
        activeViews.remove(view);
        view.release();
    }       
    

    protected class ModelObserver implements ModelListener {
    
        @Override
        public void modelCreated( Model model ) {
            if( isAssembly(model) ) {
                getView( model.getEntityId(), true ).setModel( model );
            }
        }
    
        @Override
        public void modelReleased( Model model ) {
            // create is false, so releasing a model that never got a view, such as a non-assembly
            // one, does nothing.
            MorphView view = getView( model.getEntityId(), false );
            if( view != null ) {
                view.setModel( null );
                checkRelease.add( view );
            }
        }    
    }   
 
    protected class MorphView {
        private EntityId entityId;
        private Model model;
        private VersionedReference<Spatial> spatialRef;
        private Spatial spatial;
        private MixControl mixControl;
        private EntitySet morphs;

        public MorphView( EntityId entityId ) {
            this.entityId = entityId;
        }

        public void setModel( Model model ) {
            if( this.model == model ) {
                return;
            }
            this.model = model;
            if( log.isTraceEnabled() ) {           
        log.trace( entityId + ".setModel(" + model + ")" );
            }
            
            // Binding a model registers the view for per-frame updates and applies the spatial the
            // model has right now; unbinding stops updates but leaves the Morph set open until
            // removeView releases the view.
            if( this.model != null ) {
                activeViews.add(this);
                this.spatialRef = this.model.createSpatialRef();
                updateSpatial( spatialRef.get() );
            } else {
                this.spatialRef = null;
                activeViews.remove(this);
            }
        }
        
        protected void activateMixing() {
            mixers.add(this);
            // Any earlier set is released first so a view holds at most one open EntitySet;
            // applyMorphs then pushes the current mixes onto the new control right away.
            if( morphs != null ) {
                morphs.release();
            }
            morphs = ed.getEntities( Morph.filter(entityId), Morph.class );
            applyMorphs();
        }
        
        protected void deactivateMixing() {
            mixers.remove(this);
            if( morphs != null ) {
                morphs.release();
                morphs = null;
            }
        }
        
        protected void updateSpatial( Spatial spatial ) {    
            // The identity check stops a repeated spatial from reopening the Morph set; a new
            // spatial with a MixControl activates mixing, and one without, or null, deactivates
            // it.
            if( this.spatial == spatial ) {
                return;
            }
            
            this.spatial = spatial;
            if( spatial == null ) {
                mixControl = null;
            } else {
                mixControl = spatial.getControl(MixControl.class);
            }
            if( mixControl != null ) {
                activateMixing();
            } else {
                deactivateMixing();
            }
        }
        
        protected void applyMorphs() {
            // We don't just use the morph entity set to do this
            // because we want to ensure that all changes happen
            // at the same time.  So we always take the full update
            // when we got morphs.
            if( mixControl == null ) {
                return;
            }
            // Each Morph entity sets one mix on the control, keyed by its verb string resolved
            // through the EntityData.
            for( Entity e : morphs ) {
                Morph morph = e.get(Morph.class);
                mixControl.setMix( morph.getVerbString(ed), morph.getMix() );
            }
        }

        public void update() {
            if( spatialRef == null ) {
                return;
            }                
            // A new spatial version from the model is bound first, so morph changes in the same
            // frame land on the current control.
            if( spatialRef.update() ) {
                updateSpatial( spatialRef.get() );
            }            
            // Morphs are reapplied only on frames where the set reports changes.
            if( morphs != null && morphs.applyChanges() ) {
                applyMorphs();   
            }           
        }

        public void release() {
            // Closes the Morph set and drops the view from mixers before the spatial references
            // are cleared.
            deactivateMixing();         
            spatialRef = null;
            spatial = null;
            mixControl = null;
        }                           
    }
}
