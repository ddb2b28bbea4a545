/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.Blackboard;

import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;

/**
 *  The middle distance terrain: loads the world's high resolution
 *  terrain images for the 3x3 tiles around the camera and reports how
 *  far out they have loaded.  It draws no geometry of its own.  The
 *  World comes from the blackboard.
 */
public class TerrainState extends BaseAppState {

    private final Blackboard blackboard;
    private World world;
    private Object materialFactory;

    private final TileMosaic tiles = new TileMosaic(Resolution.High, 1, 128);
    private final VersionedHolder<Integer> triangles = new VersionedHolder<>(0);

    // Mesh settings shown on the debug panel, kept for the panel
    private boolean wireframe = false;
    private int radials = 360;
    private double minStep = 1.0;
    private double growth = 1.0;
    private float horizontalLimit = 0.01f;
    private float verticalLimit = 0.01f;

    public TerrainState( Blackboard blackboard ) {
        this.blackboard = blackboard;
    }

    public void setMaterialFactory( Object materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public VersionedReference<Integer> getTriangleCount() {
        return triangles.createReference();
    }

    public double getVisualRadius() {
        return tiles.getVisualRadius(cameraPosition());
    }

    public double getNearestBlankDistance() {
        return tiles.getNearestBlankDistance(cameraPosition());
    }

    public void setWireframe( boolean wireframe ) {
        this.wireframe = wireframe;
    }

    public boolean isWireframe() {
        return wireframe;
    }

    public void setRadials( int radials ) {
        this.radials = radials;
    }

    public int getRadials() {
        return radials;
    }

    public void setMinStep( double minStep ) {
        this.minStep = minStep;
    }

    public double getMinStep() {
        return minStep;
    }

    public void setGrowth( double growth ) {
        this.growth = growth;
    }

    public double getGrowth() {
        return growth;
    }

    public void setHorizontalLimit( float horizontalLimit ) {
        this.horizontalLimit = horizontalLimit;
    }

    public float getHorizontalLimit() {
        return horizontalLimit;
    }

    public void setVerticalLimit( float verticalLimit ) {
        this.verticalLimit = verticalLimit;
    }

    public float getVerticalLimit() {
        return verticalLimit;
    }

    protected Vec3d cameraPosition() {
        if( getApplication() == null ) {
            return new Vec3d();
        }
        return new Vec3d(getApplication().getCamera().getLocation());
    }

    @Override
    protected void initialize( Application app ) {
        this.world = blackboard.get(World.class);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        tiles.start();
    }

    @Override
    protected void onDisable() {
        tiles.stop();
    }

    @Override
    public void update( float tpf ) {
        tiles.update(world, cameraPosition());
    }
}
