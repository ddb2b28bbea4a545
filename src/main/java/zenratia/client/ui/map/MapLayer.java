package zenratia.client.ui.map;

import com.simsilica.mathd.Vec3d;

/**
 *  A layer of the map view that follows the world point at the
 *  center of the map and the world radius shown across it.
 */
public interface MapLayer {

    /**
     * Called with the world point that now sits at the map's center.
     */
    public void setWorldCenter( Vec3d worldCenter );

    public void setWorldRadius( double worldRadius );
}
