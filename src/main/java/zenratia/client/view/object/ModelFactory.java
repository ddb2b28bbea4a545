/*
 * Single entry point for building a Model from an entity's shape name and info.
 */
package zenratia.client.view.object;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;

import zenratia.shape.ShapeName;

public interface ModelFactory {

    public Model createModel( EntityId entityId, ShapeName name, ShapeInfo shapeInfo );

}
