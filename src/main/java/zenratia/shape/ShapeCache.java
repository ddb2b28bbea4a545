package zenratia.shape;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.phys.MBlockShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A ShapeFactory that creates each shape (by name and scale) only
 *  once through the wrapped registry and hands out the same shape
 *  after that.  Shapes are shared, so callers must not modify them.
 *  It can be used from any thread.
 */
public class ShapeCache implements ShapeFactory<MBlockShape> {

    static Logger log = LoggerFactory.getLogger(ShapeCache.class);

    private final ShapeFactoryRegistry<?> registry;
    /**
     * A concurrent map, so createShape() can be called from several threads at once.
     */
    private final Map<ShapeKey, MBlockShape> cache = new ConcurrentHashMap<>();

    public ShapeCache( ShapeFactoryRegistry<?> registry ) {
        this.registry = registry;
    }

    /**
     *  Returns the cached shape for the name and scale, creating it
     *  with the registry (and the specified context) the first time.
     */
    @Override
    public MBlockShape createShape( String shapeName, double scale, Object context ) {
        // A shape is created at most once per name and scale, and other callers for the same key
        // wait for it. The context is used only on that first call. If the registry throws or
        // returns null, nothing is cached and the next call tries again.
        return cache.computeIfAbsent(new ShapeKey(shapeName, scale), k -> {
            if( log.isTraceEnabled() ) {
                log.trace("creating shape:" + k.name + " scale:" + k.scale);
            }
            // The registry's type is unknown here, so a shape that is not an MBlockShape fails
            // with ClassCastException.
            return (MBlockShape)registry.createShape(k.name, k.scale, context);
        });
    }

    private static class ShapeKey {
        private final String name;
        private final double scale;

        public ShapeKey( String name, double scale ) {
            this.name = name;
            this.scale = scale;
        }

        @Override
        public boolean equals( Object o ) {
            if( o == this ) {
                return true;
            }
            if( o == null || o.getClass() != getClass() ) {
                return false;
            }
            ShapeKey other = (ShapeKey)o;
            // Double.compare() matches Objects.hash(): NaN equals NaN, and 0.0 and -0.0 are
            // different keys.
            return Objects.equals(name, other.name) && Double.compare(scale, other.scale) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, scale);
        }
    }
}
