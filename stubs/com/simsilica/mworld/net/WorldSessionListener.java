/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  The client's object that the server calls through RMI to tell it
 *  which leaves have changed.
 */
public interface WorldSessionListener {

    /**
     *  The leaf with the LeafId id has changed and must be fetched again.
     */
    @Asynchronous
    public void leafChanged( long leafId );
}
