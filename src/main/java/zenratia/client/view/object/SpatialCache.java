/*
 * Builds one master spatial per shape name and scale pair and hands out clones of it.
 * createSpatial looks up a SpatialKey in a Guava LoadingCache; on a miss the loader calls
 * createMaster, which asks the shape factory for the physics shape and the spatial factory to turn
 * it into a spatial. The cache keeps at most 1000 masters and evicts older entries past that
 * limit. Callers receive clones, so the cached master itself is not returned by createSpatial.
 */
package zenratia.client.view.object;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.jme3.scene.Spatial;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates cached spatials for shapes so that rigid types can be reused
 *  by cloning a shared master spatial.
 */
public class SpatialCache {

    static Logger log = LoggerFactory.getLogger(SpatialCache.class);
    
    private ShapeFactory<MBlockShape> shapeFactory;
    private SpatialFactory spatialFactory;
    private LoadingCache<SpatialKey, CloneMaster> cache;
     
    public SpatialCache( ShapeFactory<MBlockShape> shapeFactory, SpatialFactory spatialFactory ) {
        this.shapeFactory = shapeFactory;
        this.spatialFactory = spatialFactory;
        
        // The loader runs inside the cache, so concurrent requests for the same key wait for a
        // single createMaster call instead of each building their own master.
        this.cache = CacheBuilder.newBuilder()
                        .maximumSize(1000)
                        .build( new CacheLoader<SpatialKey,CloneMaster>() {
                            public CloneMaster load( SpatialKey key ) {
                                return createMaster(key);
                            }
                        } );
    }
        
    /**
     *  Creates or gets a spatial clone for the specified shape name.
     */
    public Spatial createSpatial( String name, double scale ) {
        // getUnchecked wraps any exception thrown by createMaster in an unchecked exception, so a
        // bad shape name fails here rather than returning null.
        return cache.getUnchecked( new SpatialKey(name, scale) ).cloneSpatial();
    }
 
    protected CloneMaster createMaster( SpatialKey key ) {
        // The null third argument is passed straight through to the shape factory.
        MBlockShape shape = shapeFactory.createShape(key.name, key.scale, null);
        return new CloneMaster(spatialFactory.createSpatial(shape));
    }    
    
    private class SpatialKey {
        String name;
        double scale;
        
        public SpatialKey( String name, double scale ) {
            this.name = name;
            this.scale = scale;
        }
    
        @Override
        public boolean equals( Object o ) {
            if( o == this ) {
                return true;
            } else if( o == null || o.getClass() != getClass() ) {
                return false;
            }
            SpatialKey other = (SpatialKey)o;
            // Scales compare exactly, so 1.0 and 1.0000001 produce two separate masters and two
            // cache entries.
            if( other.scale != scale ) {
                return false;
            }
            if( !Objects.equals(name, other.name) ) {
                return false;
            }
            return true;
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(name, scale);
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + name + ":" + scale + "]";
        }
    }
    
    private class CloneMaster {
        private Spatial master;
        public CloneMaster( Spatial master ) {
            this.master = master;
        }
        public Spatial cloneSpatial() {
            // jME's Spatial.clone() shares mesh data between copies but gives each copy its own
            // materials, so per-object material changes on a clone leave the master untouched.
            return master.clone();
        }
    }
}
