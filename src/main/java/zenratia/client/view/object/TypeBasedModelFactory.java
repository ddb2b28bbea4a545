package zenratia.client.view.object;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;

import java.util.HashMap;
import java.util.Map;

import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A proxy type model factory that delegates to a
 *  type-specific factory.  If there is none registered
 *  for the type then it falls back to the default factory,
 *  if one has been set.
 *
 */
public class TypeBasedModelFactory implements ModelFactory {

    static Logger log = LoggerFactory.getLogger(TypeBasedModelFactory.class);
 
    private Map<String, ModelFactory> factories = new HashMap<String, ModelFactory>();
    private ModelFactory defaultFactory;
    
    public TypeBasedModelFactory() {
    }
    
    public void setDefaultFactory( ModelFactory f ) {
        this.defaultFactory = f;
    }
    
    public void registerFactory( String type, ModelFactory factory ) {
        factories.put(type, factory);
    }
    
    protected ModelFactory getFactory( String type ) {
        ModelFactory factory = factories.get(type);
        // The default may also be null, in which case createModel returns null.
        return factory == null ? defaultFactory : factory;
    }

    /**
     *  Delegates to the factory registered for the shape name's type,
     *  or for its name when it has no type.  Returns null if no
     *  factory is found.
     */
    @Override
    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo ) {
        
        String type = name.getType();
        // Names without a type are routed by their plain name, so a type key and a name key share
        // one map and can collide.
        if( type == null ) {
            type = name.getName();
        }
        
        ModelFactory factory = getFactory(type);
        return factory == null ? null : factory.createModel(entityId, name, shapeInfo);
    }
}
