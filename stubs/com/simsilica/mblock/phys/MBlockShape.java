/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys;

/**
 *  The physical shape of an object: its root part.
 */
public class MBlockShape {

    private final Part part;

    public MBlockShape( Part part ) {
        this.part = part;
    }

    public Part getPart() {
        return part;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + part + "]";
    }
}
