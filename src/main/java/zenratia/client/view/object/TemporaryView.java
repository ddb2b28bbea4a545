package zenratia.client.view.object;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  A temporary view not associated with an entity.
 *
 */
public interface TemporaryView {
    public void setWorldPosition( Vec3d position, Quatd rotation );
    public void release();
}
