/* Stand-in for the unserved com.simsilica.fx drop-shadow filter: a plain filter that passes the scene through
   unchanged (no shadows are drawn), using jME's own Common/MatDefs/Post/Overlay.j3md with a white color. */
package com.simsilica.fx.shadow;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.post.Filter;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;

/**
 *  Stands in for the drop shadow post filter: it draws no shadows and
 *  leaves the scene as it is.  Its settings are kept as bean properties
 *  so that property panels can bind to them.
 */
public class DropShadowFilter extends Filter {

    private Material material;
    private float shadowIntensity = 0.7f;
    private boolean showBox;

    public DropShadowFilter() {
        super("DropShadowFilter");
    }

    @Override
    protected void initFilter( AssetManager assets, RenderManager renderManager, ViewPort vp, int w, int h ) {
        material = new Material(assets, "Common/MatDefs/Post/Overlay.j3md");
        material.setColor("Color", ColorRGBA.White);
    }

    @Override
    protected Material getMaterial() {
        return material;
    }

    /**
     * Only stored here; SimFX's filter uses it to darken the shadows it draws.
     */
    public void setShadowIntensity( float shadowIntensity ) {
        this.shadowIntensity = shadowIntensity;
    }

    public float getShadowIntensity() {
        return shadowIntensity;
    }

    public void setShowBox( boolean showBox ) {
        this.showBox = showBox;
    }

    public boolean isShowBox() {
        return showBox;
    }
}
