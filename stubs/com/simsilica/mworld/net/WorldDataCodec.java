/* Stand-in for the unserved com.simsilica.mworld library: block-world ids, leaf data and the client world service, written from their callers. */
package com.simsilica.mworld.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.io.ByteArrayInputStream;

import com.jme3.texture.Image;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import com.simsilica.mblock.CellArray;

/**
 *  Turns world data into compressed byte blobs and back, for sending
 *  over the network in chunks.
 */
public class WorldDataCodec {

    /**
     *  The most blob bytes in one fetch reply, well below the 32k
     *  message limit of the jME network layer.
     */
    public static final int CHUNK_SIZE = 24000;

    public static byte[] encodeCells( CellArray cells ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes)) ) {
            out.writeInt(cells.getSizeX());
            out.writeInt(cells.getSizeY());
            out.writeInt(cells.getSizeZ());
            boolean zero = cells.isZero();
            out.writeBoolean(zero);
            if( !zero ) {
                for( int v : cells.getArray() ) {
                    out.writeInt(v);
                }
            }
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static CellArray decodeCells( byte[] blob ) {
        try( DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(blob))) ) {
            int sx = in.readInt();
            int sy = in.readInt();
            int sz = in.readInt();
            if( in.readBoolean() ) {
                return new CellArray(sx, sy, sz);
            }
            int[] values = new int[sx * sy * sz];
            for( int i = 0; i < values.length; i++ ) {
                values[i] = in.readInt();
            }
            return new CellArray(sx, sy, sz, values);
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     *  Encodes an RGBA8 image.
     */
    public static byte[] encodeImage( Image image ) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes)) ) {
            out.writeInt(image.getWidth());
            out.writeInt(image.getHeight());
            ByteBuffer data = image.getData(0).duplicate();
            data.rewind();
            byte[] pixels = new byte[image.getWidth() * image.getHeight() * 4];
            data.get(pixels);
            out.write(pixels);
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static Image decodeImage( byte[] blob ) {
        try( DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(blob))) ) {
            int width = in.readInt();
            int height = in.readInt();
            byte[] pixels = new byte[width * height * 4];
            in.readFully(pixels);
            ByteBuffer data = BufferUtils.createByteBuffer(pixels.length);
            data.put(pixels).flip();
            return new Image(Image.Format.RGBA8, width, height, data, ColorSpace.sRGB);
        } catch( IOException e ) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     *  Makes the fetch reply for the chunk of the blob at offset.
     */
    public static byte[] chunk( byte[] blob, int offset ) {
        int length = Math.max(0, Math.min(CHUNK_SIZE, blob.length - offset));
        ByteBuffer reply = ByteBuffer.allocate(4 + length);
        reply.putInt(blob.length);
        reply.put(blob, offset, length);
        return reply.array();
    }
}
