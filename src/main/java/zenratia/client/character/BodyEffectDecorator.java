/*
 * Applies a numbered visual effect, taken from a shape-name part of a given type, to a character
 * spatial, and can undo it later. The setters only record what changed and raise needsApply.
 * apply() turns the part's name into an index and calls setEffect, which first clears all earlier
 * effects. Every change made to the scene is paired with a restore action in the undo multimap or
 * held in activeOverrides. clearEffects replays those restore actions against the current spatial,
 * so it must run before that spatial is replaced.
 */
package zenratia.client.character;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.jme3.material.MatParamOverride;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.jme3.shader.VarType;
import com.simsilica.crig.CharacterRig;
import com.simsilica.lemur.LayerComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles special effects decorations for a body based on
 *  simple fx-types.
 */
public class BodyEffectDecorator implements CharacterDecorator {

    static Logger log = LoggerFactory.getLogger(BodyEffectDecorator.class);

    /**
     * Shape type that find() looks for on the shape name itself and then on its add-ons.
     */
    private String type;
    
    private CharacterRig rig;
    private Spatial spatial;
    private ShapeName mainName;
    private ShapeName effectName;
    /**
     * Raised by the setters and cleared by apply(); volatile so a write made on one thread is seen
     * by the thread that calls apply().
     */
    private volatile boolean needsApply;
 
    /**
     * Each entry pairs a changed spatial or geometry with a consumer that restores its earlier
     * state; one key can hold several entries, and all of them run in clearEffects.
     */
    private Multimap<Spatial, Consumer<Spatial>> undo = MultimapBuilder.hashKeys().arrayListValues().build();
    /**
     * Overrides added to the current spatial, kept so clearEffects can take exactly these off
     * again.
     */
    private List<MatParamOverride> activeOverrides = new ArrayList<>();
   
    public BodyEffectDecorator( String type ) {
        this.type = type;
    }
    
    @Override
    public void setRig( CharacterRig rig ) {
        if( this.rig == rig ) {
            return;
        }
        this.rig = rig;
        
        // Need decoration
        this.needsApply = true;
    }
    
    @Override
    public void setSpatial( Spatial spatial ) {
        if( this.spatial == spatial ) {
            return;
        }
        // Effects on the old spatial are undone there, and the new one needs them applied.
        if( this.spatial != null ) {
            clearEffects();
        }
        this.spatial = spatial;
        this.needsApply = true;
    } 
    
    @Override
    public void setShapeName( ShapeName name ) {
        this.mainName = name;
        // find returns null when the name has no part of this type, which apply() maps to index 0
        // and so clears any effect.
        setEffectName(find(type, name));
    }

    protected void setEffectName( ShapeName effectName ) {
        if( Objects.equals(this.effectName, effectName) ) {
            return;
        }
        this.effectName = effectName;        
        this.needsApply = true;
    }
    
    @Override
    public boolean apply() {
        if( !needsApply ) {
            return false;
        }
        int index = 0;
        if( effectName != null ) {
            // The part's name must be a decimal integer, e.g. "1" selects the spectral look; any
            // other text makes parseInt throw out of apply().
            index = Integer.parseInt(effectName.getName());
        }
        setEffect(index);
        // Cleared once setEffect has run, even when setEffect returned early because no spatial
        // was set.
        this.needsApply = false;
        return true;
    }
    
    /**
     * Restore actions run against the nodes they were recorded for, and both collections are
     * emptied, so calling this twice in a row does nothing the second time.
     */
    protected void clearEffects() {
        for( MatParamOverride override : activeOverrides ) {
            spatial.removeMatParamOverride(override);
        }
        this.activeOverrides.clear();
        
        for( Map.Entry<Spatial, Consumer<Spatial>> e : undo.entries() ) {
            e.getValue().accept(e.getKey());
        }
        this.undo.clear();
    }
    
 
    /**
     * Index 0 only clears; index 1 clears and then applies the spectral look; any other index
     * changes nothing and leaves the current effects in place.
     */
    protected void setEffect( int index ) {
        if( spatial == null ) {
            log.error("No spatial to clear effects");
            return;
        }
        switch( index ) {
        case 0:
            // This is for clearing transparency
            clearEffects();
            break;
        case 1:
            {
                // Clearing first means the values recorded below are the untouched originals, and
                // repeated applies don't stack overrides or undo entries.
                clearEffects();
                
                // Spectral look
                float colorScale = 1.2f;
                // With colorScale 1.2 the color is (0.6, 0.96, 0.96) with alpha 0.9; as a
                // MatParamOverride on the root it reaches the materials in the whole subtree.
                MatParamOverride ghost = new MatParamOverride(VarType.Vector4, "GhostColor",
                                                      new ColorRGBA(0.5f * colorScale, 0.8f * colorScale, 0.8f * colorScale, 0.9f));
                spatial.addMatParamOverride(ghost);                                                  
                 this.activeOverrides.add(ghost);

                visitGeometry(( geom ) -> {                
                    Material mat = geom.getMaterial();
                    RenderState.BlendMode original = mat.getAdditionalRenderState().getBlendMode();
                    // The blend mode is read before it is changed, so undo puts back this
                    // geometry's own value.
                    undo.put(geom, (g)->((Geometry)g).getMaterial().getAdditionalRenderState().setBlendMode(original));
                    
                    mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.AlphaAdditive);
                    mat.getAdditionalRenderState().setDepthWrite(false);
                    undo.put(geom, (g)->((Geometry)g).getMaterial().getAdditionalRenderState().setDepthWrite(true));
                });
                
                
                // The bucket is captured before the switch to Transparent so undo can restore it.
                RenderQueue.Bucket bucket = spatial.getQueueBucket();
                undo.put(spatial, (s)->s.setQueueBucket(bucket));
                spatial.setQueueBucket(RenderQueue.Bucket.Transparent);
                
                // getLayer can return null; the undo action then sets layer 0.
                Integer originalLayer = LayerComparator.getLayer(spatial);
                LayerComparator.setLayer(spatial, 9);
                undo.put(spatial, (s)->LayerComparator.setLayer(s, originalLayer == null ? 0 : originalLayer)); 
            }
            break;
        }
    }
    
    /**
     * Calls the consumer once for each Geometry under the current spatial, depth first; the
     * spatial must not be null.
     */
    protected void visitGeometry( Consumer<Geometry> apply ) {
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {                              
                apply.accept(geom);
            }
        });
    }
 
    /**
     * Returns the name itself if its type matches, else the first matching add-on, else null; name
     * must not be null.
     */
    protected ShapeName find( String type, ShapeName name ) {
        if( type.equals(name.getType()) ) {
            return name;
        }
        for( ShapeName sub : name.getAddOns() ) {
            if( type.equals(sub.getType()) ) {
                return sub;
            }
        }
        return null;
    }    
}
