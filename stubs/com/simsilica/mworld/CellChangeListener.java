/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;

/**
 *  Hears about single changed world cells, on the thread that made
 *  the change.
 */
public interface CellChangeListener {
    public void cellChanged( Vec3i world, int oldValue, int newValue );
}
