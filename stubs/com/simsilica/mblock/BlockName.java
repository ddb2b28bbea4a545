/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock;

import java.util.Objects;

/**
 *  The name of a block type: a base material name plus a shape
 *  name, for example ("dirt", "cube").
 */
public class BlockName {

    private final String base;
    private final String shape;

    public BlockName( String base, String shape ) {
        this.base = base;
        this.shape = shape;
    }

    public String getBase() {
        return base;
    }

    public String getShape() {
        return shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return Objects.equals(base, other.base) && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, shape);
    }

    @Override
    public String toString() {
        return base + ":" + shape;
    }
}
