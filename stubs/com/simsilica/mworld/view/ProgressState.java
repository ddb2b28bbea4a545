/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  The world loading progress display.  The stand-in shows none.
 */
public class ProgressState extends BaseAppState {

    public ProgressState() {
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
