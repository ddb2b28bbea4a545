/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

/**
 *  Tells that the data of a leaf has changed.
 */
public class LeafChangeEvent {

    private final LeafId leafId;

    public LeafChangeEvent( LeafId leafId ) {
        this.leafId = leafId;
    }

    public LeafId getLeafId() {
        return leafId;
    }

    @Override
    public String toString() {
        return "LeafChangeEvent[" + leafId + "]";
    }
}
