/* Stand-in for the unserved com.simsilica.crig character rig library: a small working version written from its callers. */
package com.simsilica.crig;

import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

/**
 *  The physical shape of a rigged character, with the rig type that
 *  sets up its model.
 */
public class RigShape extends MBlockShape {

    private final Object rigType;

    public RigShape( Part part, Object rigType ) {
        super(part);
        this.rigType = rigType;
    }

    public Object getRigType() {
        return rigType;
    }
}
