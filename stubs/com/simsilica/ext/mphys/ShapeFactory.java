/* Stand-in for the unserved com.simsilica.ext.mphys library: the shape factory interface, written from its callers. */
package com.simsilica.ext.mphys;

/**
 *  Creates the shape of type T for a shape name at a given scale.
 */
public interface ShapeFactory<T> {

    /**
     *  Creates the shape for the specified name and scale.  The context
     *  is passed through to the factory that creates the shape; callers
     *  that have none pass null.
     */
    public T createShape( String shapeName, double scale, Object context );
}
