package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.core.GuiControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Wraps a Spatial for use in LEMUR.  Allows many different types of spatials 
 *  to show up in Lemur containers, menus, etc..
 *
 */
public class SpatialComponent extends AbstractGuiComponent implements Cloneable {

    static Logger log = LoggerFactory.getLogger( SpatialComponent.class );
 
    private Node holder = new Node("holder");
    private Spatial spatial;
    private float xMargin;
    private float yMargin;
    private float zMargin;
    private Vector3f maxSize;
    private HAlignment hAlign;
    private VAlignment vAlign;
 
    // Updated during preferred size calculation.
    private Vector3f center;
    private Vector3f extents;
    
    // Updated during preferred size calculation.
    private Vector3f spatialSize;
 
    public SpatialComponent( Spatial spatial ) {
        this(spatial, 0, 0, 0, HAlignment.Center, VAlignment.Center);
    }
    
    public SpatialComponent( Spatial spatial, float xMargin, float yMargin, float zMargin,
                            HAlignment hAlign, VAlignment vAlign ) {
        this.spatial = spatial;
        this.xMargin = xMargin;
        this.yMargin = yMargin;
        this.zMargin = zMargin;
        this.hAlign	 = hAlign;
        this.vAlign	 = vAlign;
    }
 
    /**
     *  Sets the current spatial.  Will detach any currently
     *  set spatial.
     */
    public void setSpatial( Spatial spatial ) {
        // Same-instance check avoids detaching and invalidating for no change.
        if( this.spatial == spatial ) {
            return; 
        }
        
        if( this.spatial != null ) {
            this.spatial.removeFromParent();
        }
        this.spatial = spatial;
        invalidate();
    }
    
    public Spatial getSpatial() {
        return spatial;
    }
 
    public void setMaxSize( double x, double y, double z ) {
        setMaxSize( new Vector3f( (float)x, (float)y, (float)z ) );
    }
    
    /**
     * Does not invalidate, so the new limit takes effect on the next layout pass.
     */
    public void setMaxSize( Vector3f maxSize ) {
        this.maxSize = maxSize;
    }
 
    public Vector3f getMaxSize() {
        return maxSize;
    }
 
    public void setHAlignment( HAlignment a ) {
        if( hAlign == a ) {
            return;
        }
        hAlign = a;
        invalidate();
    }
    
    public HAlignment getHAlignment() {
        return hAlign;
    }
 
    public void setVAlignment( VAlignment a ) {
        if( vAlign == a ) {
            return;
        }
        vAlign = a;
        invalidate();
    }
    
    public VAlignment getVAlignment() {
        return vAlign;
    }
 
    public void setMargin( float x, float y, float z ) {
        xMargin = x;
        yMargin = y;
        zMargin = z;
        invalidate();
    }
    
    public void setMargin( Vector3f margin ) {
        if( margin == null ) {
            throw new IllegalArgumentException( "Margin cannot be null" );
        }
        setMargin( margin.x, margin.y, margin.z );
    }
    
    /**
     * Returns a new vector each call, so changing it does not change the margins.
     */
    public Vector3f getMargin() {
        return new Vector3f( xMargin, yMargin, zMargin );
    }
 
    @Override
    public SpatialComponent clone() {
        SpatialComponent result = (SpatialComponent)super.clone();
        // The clone gets its own holder and spatial, so attaching it leaves this one whole
        result.holder = new Node("holder");
        result.spatial = spatial.clone();
        return result;
    }
    
    /**
     * The holder lives under the component node only while attached; the wrapped spatial goes into
     * the holder during size calculation.
     */
    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        getNode().attachChild(holder);
    }
 
    @Override
    public void detach( GuiControl parent ) {
        getNode().detachChild(holder);
        super.detach(parent);
    }  
        
    protected Vector3f toExtents( BoundingVolume vol ) {

        if( vol == null ) {
            throw new IllegalArgumentException( "BoundingVolume cannot be null" );
        }

        // Only boxes and spheres are supported; a sphere uses its radius on all three axes.
        if( vol instanceof BoundingBox b ) {
            return new Vector3f( b.getXExtent(), b.getYExtent(), b.getZExtent() );                
        }
        if( vol instanceof BoundingSphere b ) {
            float r = b.getRadius();
            return new Vector3f( r, r, r );
        }
        throw new IllegalArgumentException( "Unsupported bounding box type:" + vol );
    }
    
    /**
     * Must run before reshape: it fills center, extents and spatialSize, which reshape reads
     * without null checks.
     */
    public void calculatePreferredSize( Vector3f size ) {
    
        // Detach the spatial if it has a parent
        spatial.removeFromParent();
        
        // Make sure it is centered
        spatial.center();

        // Calculate what its bounds are basically      
        BoundingVolume bounds = spatial.getWorldBound();
        // The spatial is reparented under the holder so that reshape can scale and translate the
        // holder without touching the spatial's own transform.
        holder.attachChild(spatial);
        
        // Keep track of where its center was for later, as a copy since moving the holder
        // updates the bounds in place
        center = bounds.getCenter().clone();
        
        // And it's extents            
        extents = toExtents(bounds);
        // Full size is twice the extents; a sphere of radius 2 gives a 4 x 4 x 4 size, a box with
        // x extent 3 gives width 6.
        spatialSize = extents.mult(2);
        
        
        // Add in our spatial size based on the alignment
        // of the spatial.
        
        // Make sure we do not take up more than we need.  Or that
        // the maxsize will allow.
        float x = maxSize == null ? spatialSize.x : Math.min(maxSize.x, spatialSize.x);
        float y = maxSize == null ? spatialSize.y : Math.min(maxSize.y, spatialSize.y);
                       
        // Top and Bottom stack along y, so this spatial's height plus both margins is added to
        // what is already there; Center only widens the size to fit, e.g. y 10 and margin 2 give
        // at least 14.
        switch(vAlign) {        
            case Top:
            case Bottom:
                size.y += y + yMargin*2;
                break;
                
            case Center:                
                size.y = Math.max(y + yMargin*2, size.y);
                break;            
        }
        
        // Left and Right stack along x and add to the running width; Center only makes sure the
        // width is at least x plus both margins.
        switch(hAlign) {
            case Left:
            case Right:
                size.x += x + xMargin*2;
                break;
                
            case Center:                
                size.x = Math.max(x + xMargin*2, size.x);
                break;
        
        }        
    }
 
    /**
     * Fits the spatial into the given area with one uniform scale, then consumes its share of pos
     * and size according to alignment, so that later siblings lay out after it.
     */
    public void reshape( Vector3f pos, Vector3f size ) {
            
        // Compute the maximum x and y sizes we can be based
        // on the constraints of the given size and our maximum        
        float x = Math.min(spatialSize.x, size.x);            
        float y = Math.min(spatialSize.y, size.y);
        float scale = 1;
        
        // When a max size is set it further limits the size-limited values above.
        if( maxSize != null ) {
            x = Math.min(maxSize.x, x);
            y = Math.min(maxSize.y, y);        
        }
 
        // The smaller of the x and y ratios wins so the aspect ratio is kept; spatialSize 20 x 10
        // fitted into 10 x 10 gives scale 0.5. A zero limit skips scaling.
        if( spatialSize.x > x && x > 0 ) {
            // Then we need to scale to fit the x size and all other
            // dimensions will be accordingly scaled
            scale = x / spatialSize.x;
        }
        if( spatialSize.y > y && y > 0 ) {
            // Then we need to scale to fit the y size and all other
            // dimensions will be accordingly scaled
            float yScale = y / spatialSize.y;
            if( yScale < scale ) {
                // Then we need to respect this scale instead
                scale = yScale;
            }
        }
        
        // Now calculate the new sizes based on the scale
        x = spatialSize.x * scale;
        y = spatialSize.y * scale;

        // Set the scale of the holder
        holder.setLocalScale(scale);
               
        // Get back to our desired size
        x += xMargin*2;
        // Margins are added after scaling, so they are never scaled themselves.
        y += yMargin*2;
        
        // Now depending on alignment, set the location of
        // the spatial, it's final size and the edge that
        // size gets cut off          
        float cx = 0;
        float cy = 0;
        float cz = 0;
        
        // Adjust our starting x and remaining size based on
        // the alignment                
        switch( hAlign ) {
            case Left:                                
                // The center sits half the scaled width plus one margin in from the left edge; pos
                // moves right and size shrinks by the full width.
                cx = pos.x + extents.x*scale + xMargin;
                
                // And adjust the starting x... remember these
                // offsets only matter if there are multiple things
                // being laid out in this column 
                pos.x += x;                
                size.x -= x;                
                break;
            
            case Right:                
                cx = pos.x + size.x - extents.x*scale - xMargin;
                
                // Remove our size from it.  We don't adjust
                // the starting point
                size.x -= x;
                break;                         
                
            case Center:
                cx = pos.x + size.x * 0.5f;
                break;
        }
        
        switch( vAlign ) {
            case Top:                                
                // y grows upward in the GUI, so Top places the center below pos.y and moves pos.y
                // down for whatever follows.
                cy = pos.y - extents.y*scale - yMargin;
                
                // Adjust pos.y and position it lower since we
                // doing non-hAlign stuff
                pos.y -= y;                
                size.y -= y;
                break;
            
            case Bottom:            
                cy = pos.y - size.y + extents.y*scale + yMargin;
                
                // Remove our size from it.  We don't adjust
                // the starting point
                size.y -= y;
                break;                    
            
            
            case Center:
                cy = pos.y - size.y * 0.5f;
                break;
        }
 
        // Center along z within the given size
        cz = pos.z + size.z * 0.5f;
        
        // Now offset everything by our original center because
        // that is what the draw routine normaly expects... and this
        // conforms the puzzle piece that we are to the expected
        // rectangle that we claim to be.
        cx -= center.x;
        // The spatial was centered but its bounds may still be offset from the holder origin;
        // subtracting the recorded center lines the bounds up with the computed spot.
        cy -= center.y;
        cz -= center.z;
        
        // Set the position on our holder
        holder.setLocalTranslation(cx, cy, cz);
    }
}
