/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  The server's per-connection world object that clients call
 *  through RMI.  Data comes as compressed blobs (see WorldDataCodec)
 *  fetched in chunks so that no message gets too big.
 */
public interface WorldSession {

    public static final int KIND_LEAF = 0;
    public static final int KIND_FLUID = 1;
    public static final int KIND_LIGHT = 2;
    public static final int KIND_TERRAIN_LOW = 3;
    public static final int KIND_TERRAIN_HIGH = 4;

    /**
     *  Returns the part of a data blob from offset on: 4 bytes with the
     *  blob's total length, then at most WorldDataCodec.CHUNK_SIZE bytes.
     *  An empty array means there is no such data.  id is a LeafId id
     *  for the leaf kinds and a TileId id for the terrain kinds.
     */
    public byte[] fetch( int kind, long id, int offset );

    /**
     *  Asks the server to set the block type of a world cell.
     */
    @Asynchronous
    public void setWorldCell( int x, int y, int z, int value );
}
