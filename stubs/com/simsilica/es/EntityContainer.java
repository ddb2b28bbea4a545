/* Stand-in replacing the served com.simsilica.es.EntityContainer (SiO2 1.8.0), which lacks the criteria members
   the callers use: written from its callers and the served class's signatures. */
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps one object of type T for each entity that matches the container's
 *  criteria.  Subclasses create, update and release the objects in
 *  addObject(), updateObject() and removeObject(); start() queries the
 *  entities, update() applies the entity changes and stop() releases
 *  everything.
 *
 *  <p>An entity set takes a single filter, so the first filter of the
 *  criteria is given to the entity set and any further filters are checked
 *  here: an entity has an object only while it matches all of them.
 *  Changing the criteria while started resets the entity set's filter
 *  (re-querying the entities) and checks the other filters again on the
 *  next update().</p>
 */
public abstract class EntityContainer<T> {

    static Logger log = LoggerFactory.getLogger(EntityContainer.class);

    private final EntityData ed;
    private EntityCriteria criteria;
    private EntitySet entities;
    // The criteria that the current entity set was created or last reset with
    private Class<? extends EntityComponent>[] setTypes;
    private ComponentFilter setFilter;
    private ComponentFilter[] extraFilters = new ComponentFilter[0];
    private boolean recheck;

    private final Map<EntityId, T> objects = new LinkedHashMap<>();
    private T[] array;
    private final Class<?> elementType;

    protected EntityContainer( EntityData ed, Class<? extends EntityComponent>... types ) {
        this(ed, criteriaOf(types));
    }

    protected EntityContainer( EntityData ed, EntityCriteria criteria ) {
        this.ed = ed;
        this.criteria = new EntityCriteria(criteria);
        this.elementType = resolveElementType(getClass());
    }

    private static EntityCriteria criteriaOf( Class<? extends EntityComponent>[] types ) {
        EntityCriteria result = new EntityCriteria();
        for( Class<? extends EntityComponent> type : types ) {
            result.add(type);
        }
        return result;
    }

    /**
     *  Finds the class that subclasses bound T to, so getArray() can return
     *  a T[] of the right runtime type.
     */
    private static Class<?> resolveElementType( Class<?> type ) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> current = type;
        while( current != null && current != EntityContainer.class ) {
            Type parent = current.getGenericSuperclass();
            if( parent instanceof ParameterizedType ) {
                ParameterizedType pt = (ParameterizedType)parent;
                Class<?> raw = (Class<?>)pt.getRawType();
                TypeVariable<?>[] vars = raw.getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                for( int i = 0; i < vars.length; i++ ) {
                    Type arg = args[i];
                    if( arg instanceof TypeVariable && bindings.containsKey(arg) ) {
                        arg = bindings.get(arg);
                    }
                    bindings.put(vars[i], arg);
                }
                current = raw;
            } else {
                current = (Class<?>)parent;
            }
        }
        Type result = bindings.get(EntityContainer.class.getTypeParameters()[0]);
        if( result instanceof Class ) {
            return (Class<?>)result;
        }
        if( result instanceof ParameterizedType ) {
            return (Class<?>)((ParameterizedType)result).getRawType();
        }
        return Object.class;
    }

    /**
     *  Returns a copy of the current criteria; changes to it take effect
     *  when it is passed to setCriteria().
     */
    protected EntityCriteria getCriteria() {
        return new EntityCriteria(criteria);
    }

    /**
     *  Replaces the criteria.  While started, the entity set is re-queried
     *  with the new criteria; the objects follow on the next update().
     */
    protected void setCriteria( EntityCriteria criteria ) {
        this.criteria = new EntityCriteria(criteria);
        if( entities == null ) {
            return;
        }
        Class<? extends EntityComponent>[] types = this.criteria.getComponentTypes();
        if( !Arrays.equals(types, setTypes) ) {
            // The component types of an entity set cannot change: start over
            stop();
            start();
            return;
        }
        ComponentFilter[] filters = this.criteria.getFilters();
        ComponentFilter filter = filters.length > 0 ? filters[0] : null;
        if( !Objects.equals(filter, setFilter) ) {
            setFilter = filter;
            entities.resetFilter(filter);
        }
        extraFilters = filters.length > 1 ? Arrays.copyOfRange(filters, 1, filters.length) : new ComponentFilter[0];
        recheck = true;
    }

    /**
     *  Replaces the filter for the filter's component type (a null filter
     *  removes all filters).
     */
    protected void setFilter( ComponentFilter filter ) {
        EntityCriteria newCriteria = getCriteria();
        if( filter == null ) {
            newCriteria.clearFilters();
        } else {
            newCriteria.setFilter(filter.getComponentType(), filter);
        }
        setCriteria(newCriteria);
    }

    public boolean isStarted() {
        return entities != null;
    }

    /**
     *  Returns the object of the specified entity or null if the entity has
     *  none.
     */
    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    /**
     *  Returns the current objects; the caller must not modify the array.
     */
    @SuppressWarnings("unchecked")
    protected T[] getArray() {
        if( array == null ) {
            array = objects.values().toArray((T[])Array.newInstance(elementType, objects.size()));
        }
        return array;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );

    /**
     *  Queries the entities and creates an object for each that matches.
     */
    public void start() {
        if( entities != null ) {
            log.warn("Container already started:" + this);
            return;
        }
        setTypes = criteria.getComponentTypes();
        ComponentFilter[] filters = criteria.getFilters();
        setFilter = filters.length > 0 ? filters[0] : null;
        extraFilters = filters.length > 1 ? Arrays.copyOfRange(filters, 1, filters.length) : new ComponentFilter[0];
        recheck = false;
        entities = ed.getEntities(setFilter, setTypes);
        entities.applyChanges();
        for( Entity e : entities ) {
            if( accepts(e) ) {
                add(e);
            }
        }
    }

    /**
     *  Applies the entity changes to the objects and returns true if
     *  there were changes.
     */
    public boolean update() {
        if( entities == null ) {
            return false;
        }
        boolean changed = false;
        if( entities.applyChanges() ) {
            changed = true;
            for( Entity e : entities.getRemovedEntities() ) {
                T object = objects.remove(e.getId());
                if( object != null ) {
                    array = null;
                    removeObject(object, e);
                }
            }
            for( Entity e : entities.getAddedEntities() ) {
                if( accepts(e) && !objects.containsKey(e.getId()) ) {
                    add(e);
                }
            }
            for( Entity e : entities.getChangedEntities() ) {
                T object = objects.get(e.getId());
                boolean accepted = accepts(e);
                if( object == null && accepted ) {
                    add(e);
                } else if( object != null && accepted ) {
                    updateObject(object, e);
                } else if( object != null ) {
                    remove(e);
                }
            }
        }
        if( recheck ) {
            recheck = false;
            for( Entity e : entities ) {
                boolean has = objects.containsKey(e.getId());
                boolean accepted = accepts(e);
                if( accepted && !has ) {
                    add(e);
                    changed = true;
                } else if( !accepted && has ) {
                    remove(e);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     *  Removes all objects and releases the entity set.
     */
    public void stop() {
        if( entities == null ) {
            return;
        }
        for( Map.Entry<EntityId, T> entry : new ArrayList<>(objects.entrySet()) ) {
            objects.remove(entry.getKey());
            array = null;
            removeObject(entry.getValue(), entities.getEntity(entry.getKey()));
        }
        entities.release();
        entities = null;
    }

    private boolean accepts( Entity e ) {
        for( ComponentFilter filter : extraFilters ) {
            if( !filter.evaluate(e.get(filter.getComponentType())) ) {
                return false;
            }
        }
        return true;
    }

    private void add( Entity e ) {
        T object = addObject(e);
        objects.put(e.getId(), object);
        array = null;
    }

    private void remove( Entity e ) {
        T object = objects.remove(e.getId());
        array = null;
        removeObject(object, e);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[criteria=" + criteria + ", size=" + objects.size() + "]";
    }
}
