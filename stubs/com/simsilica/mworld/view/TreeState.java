/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import com.simsilica.sim.Blackboard;

/**
 *  The far tree billboards.  The worlds here have no trees, so this
 *  only keeps its settings.
 */
public class TreeState extends BaseAppState {

    private final Blackboard blackboard;
    private Object materialFactory;
    private float clipDistance = 3072;

    public TreeState( Blackboard blackboard ) {
        this.blackboard = blackboard;
    }

    public void setMaterialFactory( Object materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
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
