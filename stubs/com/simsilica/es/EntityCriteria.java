/* Stand-in for com.simsilica.es.EntityCriteria, absent from the served Zay-ES 1.4.0: written from its callers. */
package com.simsilica.es;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  Describes a set of entities: the component types every entity must
 *  have and at most one filter per component type.  Built fluently, for
 *  example:
 *  <pre>
 *  new EntityCriteria().add(Name.class).add(OwnedBy.filter(owner))
 *  </pre>
 */
public class EntityCriteria {

    private final List<Class<? extends EntityComponent>> types = new ArrayList<>();
    private final Map<Class<? extends EntityComponent>, ComponentFilter> filters = new LinkedHashMap<>();

    public EntityCriteria() {
    }

    EntityCriteria( EntityCriteria copy ) {
        types.addAll(copy.types);
        filters.putAll(copy.filters);
    }

    /**
     *  Requires entities to have the specified component type.
     */
    public EntityCriteria add( Class<? extends EntityComponent> type ) {
        if( !types.contains(type) ) {
            types.add(type);
        }
        return this;
    }

    /**
     *  Requires entities to have the filter's component type and to match
     *  the filter.  A filter added for a type that already has one must
     *  match too, both are combined with 'and'.
     */
    @SuppressWarnings("unchecked")
    public EntityCriteria add( ComponentFilter filter ) {
        Class<? extends EntityComponent> type = filter.getComponentType();
        ComponentFilter existing = filters.get(type);
        if( existing != null ) {
            filter = Filters.and((Class)type, existing, filter);
        }
        return setFilter(type, filter);
    }

    /**
     *  Requires entities to have the specified component type and replaces
     *  the filter for that type.  A null filter removes the type's filter.
     */
    public EntityCriteria setFilter( Class<? extends EntityComponent> type, ComponentFilter filter ) {
        add(type);
        if( filter == null ) {
            filters.remove(type);
        } else {
            filters.put(type, filter);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    Class<? extends EntityComponent>[] getComponentTypes() {
        return types.toArray(new Class[types.size()]);
    }

    ComponentFilter[] getFilters() {
        return filters.values().toArray(new ComponentFilter[filters.size()]);
    }

    void clearFilters() {
        filters.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[types=" + types + ", filters=" + filters.values() + "]";
    }
}
