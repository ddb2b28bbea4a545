/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.db;

import java.util.Objects;

/**
 *  The id of a stored cell array, written as a string (for example
 *  the name part of a shape name).
 */
public class CellArrayId {

    private String id;

    protected CellArrayId() {
        // For serialization
    }

    protected CellArrayId( String id ) {
        this.id = id;
    }

    public static CellArrayId fromString( String id ) {
        if( id == null || id.isEmpty() ) {
            throw new IllegalArgumentException("Empty cell array id");
        }
        return new CellArrayId(id.trim());
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || o.getClass() != getClass() ) {
            return false;
        }
        return Objects.equals(id, ((CellArrayId)o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
