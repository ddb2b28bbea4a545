/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

/**
 *  Hears about changed leaves, on the thread that made the change.
 */
public interface LeafChangeListener {
    public void leafChanged( LeafChangeEvent event );
}
