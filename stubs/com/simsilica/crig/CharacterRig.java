/* Stand-in for the unserved com.simsilica.crig character rig library: a small working version written from its callers. */
package com.simsilica.crig;

/**
 *  A character model's rig: the parts that can be switched between
 *  variations.
 */
public interface CharacterRig {

    /**
     *  True if the rig has variations of the named part.
     */
    public boolean hasVariation( String name );

    /**
     *  Shows variation index of the named part and hides the others.
     */
    public void setVariation( String name, int index );
}
