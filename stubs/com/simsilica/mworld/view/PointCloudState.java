/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import com.simsilica.sim.Blackboard;

/**
 *  The far structures drawn as points.  The worlds here have no far
 *  structures, so this only keeps its settings.
 */
public class PointCloudState extends BaseAppState {

    private final Blackboard blackboard;
    private final boolean highResolution;
    private String workerPoolId;
    private Object materialFactory;
    private float clipDistance = 3072;
    private float pointScale = 1;

    public PointCloudState( Blackboard blackboard, boolean highResolution ) {
        this.blackboard = blackboard;
        this.highResolution = highResolution;
    }

    /**
     *  Sets the id of the JobState to do the loading on and returns this.
     */
    public PointCloudState workerPoolId( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
        return this;
    }

    public void setMaterialFactory( Object materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

    public void setPointScale( float pointScale ) {
        this.pointScale = pointScale;
    }

    public float getPointScale() {
        return pointScale;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
