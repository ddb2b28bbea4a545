/* Stand-in for the unserved com.simsilica.crig character rig library: a small working version written from its callers. */
package com.simsilica.crig.jme;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.anim.AnimComposer;
import com.jme3.scene.Spatial;

import com.simsilica.crig.CharacterRig;

/**
 *  A character rig over a jME model animated by an AnimComposer.
 *  Variations are child spatials named "part.index", for example
 *  "hair.0", "hair.1": one of them shows at a time.
 */
public class AnimComposerRig implements CharacterRig {

    static Logger log = LoggerFactory.getLogger(AnimComposerRig.class);

    private final Spatial spatial;

    protected AnimComposerRig( Spatial spatial ) {
        this.spatial = spatial;
    }

    /**
     *  Creates the rig for a model, which must have an AnimComposer.
     */
    public static CharacterRig createRig( Spatial spatial ) {
        if( find(spatial) == null ) {
            throw new IllegalArgumentException("No AnimComposer in:" + spatial);
        }
        return new AnimComposerRig(spatial);
    }

    private static AnimComposer find( Spatial spatial ) {
        List<AnimComposer> found = new ArrayList<>();
        spatial.depthFirstTraversal(s -> {
            AnimComposer c = s.getControl(AnimComposer.class);
            if( c != null && found.isEmpty() ) {
                found.add(c);
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     *  The variation index of a spatial named "name.index", or -1.
     */
    private static int variationIndex( String spatialName, String name ) {
        if( spatialName == null || !spatialName.startsWith(name + ".") ) {
            return -1;
        }
        try {
            return Integer.parseInt(spatialName.substring(name.length() + 1));
        } catch( NumberFormatException e ) {
            return -1;
        }
    }

    @Override
    public boolean hasVariation( String name ) {
        boolean[] found = { false };
        spatial.depthFirstTraversal(s -> {
            if( variationIndex(s.getName(), name) >= 0 ) {
                found[0] = true;
            }
        });
        return found[0];
    }

    @Override
    public void setVariation( String name, int index ) {
        spatial.depthFirstTraversal(s -> {
            int i = variationIndex(s.getName(), name);
            if( i >= 0 ) {
                s.setCullHint(i == index ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            }
        });
    }

    @Override
    public String toString() {
        return "AnimComposerRig[" + spatial + "]";
    }
}
