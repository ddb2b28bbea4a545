/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.TextureArray;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;

import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3i;

/**
 *  Which grid cells (leaves) around a center cell are rendered, one
 *  byte each (255 rendered, 0 not) in a texture array: layer y holds
 *  the x by z cells of that height.  Cell offsets run from -radius to
 *  +radius on each axis.
 */
public class ViewMask {

    private final Grid grid;
    private final Vec3i radius;
    private final Vec3i size;
    private final List<Image> layers = new ArrayList<>();
    private final TextureArray texture;
    private final Vec3i centerWorld = new Vec3i();

    /**
     *  The mask covers the offsets up to radius on each axis, so its
     *  size is radius * 2 + 1.
     */
    public ViewMask( Grid grid, Vec3i radius ) {
        this.grid = grid;
        this.radius = radius.clone();
        this.size = new Vec3i(radius.x * 2 + 1, radius.y * 2 + 1, radius.z * 2 + 1);
        for( int y = 0; y < size.y; y++ ) {
            ByteBuffer data = BufferUtils.createByteBuffer(size.x * size.z);
            layers.add(new Image(Image.Format.Luminance8, size.x, size.z, data, ColorSpace.Linear));
        }
        this.texture = new TextureArray(layers);
        texture.setMagFilter(Texture.MagFilter.Nearest);
        texture.setMinFilter(Texture.MinFilter.NearestNoMipMaps);
    }

    public Vec3i getSize() {
        return size;
    }

    public Texture getMaskTextures() {
        return texture;
    }

    /**
     *  Sets the world location of the center cell's corner.
     */
    public void setCenterWorld( Vec3i centerWorld ) {
        this.centerWorld.set(centerWorld);
    }

    /**
     *  Marks the cell at the offset from the center as rendered or not.
     */
    public void setRendered( Vec3i offset, boolean rendered ) {
        int x = offset.x + radius.x;
        int y = offset.y + radius.y;
        int z = offset.z + radius.z;
        if( x < 0 || y < 0 || z < 0 || x >= size.x || y >= size.y || z >= size.z ) {
            throw new IllegalArgumentException("Offset:" + offset + " outside of radius:" + radius);
        }
        Image image = texture.getImage();
        ByteBuffer data = image.getData(y);
        byte value = rendered ? (byte)255 : 0;
        int i = z * size.x + x;
        if( data.get(i) != value ) {
            data.put(i, value);
            image.setUpdateNeeded();
        }
    }

    @Override
    public String toString() {
        return "ViewMask[grid=" + grid + ", size=" + size + ", centerWorld=" + centerWorld + "]";
    }
}
