/* Stand-in for the unserved com.simsilica.ext.mphys library: a small working shape factory registry written from its callers. */
package com.simsilica.ext.mphys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A ShapeFactory that delegates each shape to the factory registered
 *  for the shape name's type, or to the default factory when no factory
 *  is registered for that type.  The type of a shape name is the text
 *  after its last '.' (for example "blocks" for "parts/box.blocks"); a
 *  name without one is looked up by the whole name (for example "cube").
 *  Subclasses can change how the type is found by overriding getType().
 */
public abstract class ShapeFactoryRegistry<T> implements ShapeFactory<T> {

    static Logger log = LoggerFactory.getLogger(ShapeFactoryRegistry.class);

    private final Map<String, ShapeFactory<T>> factories = new ConcurrentHashMap<>();
    private volatile ShapeFactory<T> defaultFactory;

    protected ShapeFactoryRegistry() {
    }

    public void registerFactory( String type, ShapeFactory<T> factory ) {
        factories.put(type, factory);
    }

    public void setDefaultFactory( ShapeFactory<T> factory ) {
        this.defaultFactory = factory;
    }

    /**
     *  Returns the type that selects the factory for the specified name.
     */
    protected String getType( String shapeName ) {
        int slash = shapeName.lastIndexOf('/');
        int dot = shapeName.lastIndexOf('.');
        if( dot > slash ) {
            return shapeName.substring(dot + 1);
        }
        return shapeName;
    }

    /**
     *  Returns the factory registered for the type or the default factory
     *  if there is none.
     */
    protected ShapeFactory<T> getFactory( String type ) {
        ShapeFactory<T> result = factories.get(type);
        return result != null ? result : defaultFactory;
    }

    @Override
    public T createShape( String shapeName, double scale, Object context ) {
        String type = getType(shapeName);
        ShapeFactory<T> factory = getFactory(type);
        if( factory == null ) {
            throw new IllegalArgumentException("No shape factory for type:" + type + " of shape:" + shapeName);
        }
        if( log.isTraceEnabled() ) {
            log.trace("createShape(" + shapeName + ", " + scale + ") type:" + type + " factory:" + factory);
        }
        return factory.createShape(shapeName, scale, context);
    }
}
