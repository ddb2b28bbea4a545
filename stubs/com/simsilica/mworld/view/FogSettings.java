/* Stand-in for the unserved com.simsilica.mworld terrain renderers (view package): plain, holds no game rules. */
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;

import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  The fog color and distance shared by the world views.  Every change
 *  bumps the version so that references see it.
 */
public class FogSettings implements VersionedObject<FogSettings> {

    private ColorRGBA fogColor;
    private double fogDistance;
    private volatile long version;

    public FogSettings() {
        this.fogColor = new ColorRGBA(0.6f, 0.7f, 0.85f, 1);
        this.fogDistance = 3072;
    }

    public void setFogColor( ColorRGBA fogColor ) {
        this.fogColor = fogColor.clone();
        version++;
    }

    public ColorRGBA getFogColor() {
        return fogColor;
    }

    public void setFogDistance( double fogDistance ) {
        if( this.fogDistance == fogDistance ) {
            return;
        }
        this.fogDistance = fogDistance;
        version++;
    }

    public double getFogDistance() {
        return fogDistance;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public FogSettings getObject() {
        return this;
    }

    @Override
    public VersionedReference<FogSettings> createReference() {
        return new VersionedReference<>(this);
    }
}
