/*
 * Shows one item as a scene node inside a container view: the node sits at the item's slot, holds
 * the item's model scaled to fit the slot area, and may hold a count label. The constructor takes
 * versioned references to the item's model, size, slot, count and max count, and applies each one
 * once. After that, updateLogicalState polls them every frame and reapplies only what changed.
 * Slot rows grow downward, so y is negated and both the model and the label hang below the node
 * origin.
 */
package zenratia.client.ui.item;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Quad;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages the on-screen model of an item attached
 *  to a slot in a container view.
 *
 */
public class ItemView extends Node {

    static Logger log = LoggerFactory.getLogger(ItemView.class);

    /**
     * World scale given to each new count label. resetLabelPosition reads it back through the
     * label's local scale to size the label.
     */
    public static float labelScale = 0.1f;
    /**
     * When true, each view gets a red quad the size of its slot area, drawn behind the model.
     */
    private static boolean testBackground = false;

    private Item item;

    private VersionedReference<Spatial> modelRef;
    private VersionedReference<InventorySize2d> itemSizeRef;
    private VersionedReference<Vec3i> slotRef;
    private VersionedReference<Integer> countRef;
    private VersionedReference<Integer> maxCountRef;

    private Label countLabel;
    private Spatial model;

    /**
     * Full size of the model's bounding box after rotation at unit scale, measured in
     * resetItemSize. It starts at 1 by 1 by 0 so the label can be placed before any model is
     * measured.
     */
    private Vec3d bbSize = new Vec3d(1, 1, 0);

    private Quad testQuad;
    private Geometry testGeom;

    public ItemView( Item item ) {
        this.item = item;

        if( testBackground ) {
            this.testQuad = new Quad(1,1);
            this.testGeom = new Geometry("test", testQuad);
            // Quad(1,1) spans 0 to 1 in y, so moving it down by one makes it span -1 to 0,
            // matching the downward slot layout.
            testGeom.move(0, -1, 0);
            testGeom.setMaterial(GuiGlobals.getInstance().createMaterial(ColorRGBA.Red, false).getMaterial());
            attachChild(testGeom);
        }

        // Each reference is created once and kept, because update() reports only the changes since
        // that same reference was last checked.
        this.modelRef = item.createModelRef();
        this.itemSizeRef = item.createItemSizeRef();
        this.slotRef = item.createSlotRef();
        this.countRef = item.createCountRef();
        this.maxCountRef = item.createMaxCountRef();

        // Manually force all parts to reset
        resetItemSize(itemSizeRef.get());
        resetSlot(slotRef.get());
        resetModel(modelRef.get());
        // The label comes last so that resetLabelPosition uses the bbSize measured for the current
        // model.
        resetCountLabel(countRef.get(), maxCountRef.get());
    }

    public Item getItem() {
        return item;
    }

    public void reset() {
        resetModel(modelRef.get());
    }

    @Override
    public void updateLogicalState( float tpf ) {
        super.updateLogicalState(tpf);

        if( itemSizeRef.update() ) {
            resetItemSize(itemSizeRef.get());
        }
        if( slotRef.update() ) {
            resetSlot(slotRef.get());
        }
        if( modelRef.update() ) {
            resetModel(modelRef.get());
        }

        // Two separate ifs make sure both update() calls run, so both references are marked seen,
        // and the label is rebuilt only once when both values change.
        boolean countChange = false;

        if( countRef.update() ) {
            countChange = true;
        }
        if( maxCountRef.update() ) {
            countChange = true;
        }

        if( countChange ) {
            resetCountLabel(countRef.get(), maxCountRef.get());
        }
    }

    /**
     * Fits modelRef's current model into a box that is xSlots wide and ySlots tall. With no model,
     * nothing changes, not even the label position.
     */
    protected void resetItemSize( InventorySize2d itemSize ) {

        if( modelRef.get() == null ) {
            return;
        }

        Spatial model = modelRef.get();

        // Detach the current model
        Node parent = model.getParent();
        // With no parent, the world bound below is measured from the model's own transform alone.
        model.removeFromParent();

        // Scale and translation are reset so that only the rotation shapes the measured bound.
        model.setLocalScale(1);
        model.setLocalTranslation(0, 0, 0);
        model.setLocalRotation(itemSize.getRotation().toQuaternion());

        BoundingBox bb = (BoundingBox)model.getWorldBound();
        // The extent is a half size, so it is doubled to get the full width, height and depth.
        bbSize.set(new Vec3d(bb.getExtent(null)).multLocal(2));

        double slotWidth = itemSize.getXSlots();
        double slotHeight = itemSize.getYSlots();

        double x = slotWidth / bbSize.x;
        double y = slotHeight / bbSize.y;
        // The tighter axis decides the scale, leaving a 10% margin. Example: a 2 by 1 slot with a
        // 4 by 1 bound gives x=0.5 and y=1, so the scale is 0.45.
        double scale = Math.min(x, y) * 0.9;
        model.setLocalScale((float)scale);

        // These offsets move the scaled bound centre to the middle of the slot area and put the
        // back face of the bound at z=0. Example: slotWidth 2, centre x 0.5 and scale 0.45 give
        // xOffset = 1 - 0.225 = 0.775.
        double xOffset = (slotWidth * .5) - (bb.getCenter().x * scale);
        double yOffset = -(slotHeight * .5) - (bb.getCenter().y * scale);
        double zOffset = 0 - (bb.getCenter().z - bb.getZExtent()) * scale;
        model.setLocalTranslation((float)xOffset, (float)yOffset, (float)zOffset);

        resetLabelPosition();

        if( testBackground ) {
            // Update the test border
            testQuad.updateGeometry((float)slotWidth, (float)slotHeight);
            testGeom.updateModelBound();
            testGeom.setLocalTranslation(0, (float)-slotHeight, 0);
        }

        // Restore the model
        if( parent != null ) {
            parent.attachChild(model);
        }
    }

    /**
     * Does the same as resetSlot but is public. The next change to slotRef moves the node back to
     * the item's own slot.
     */
    public void forcePosition( Vec3i slot ) {
        log.info("forcePosition(" + slot + ")");
        Vector3f v = slot.toVector3f();
        v.y = -v.y;
        setLocalTranslation(v);
    }

    protected void resetSlot( Vec3i slot ) {
        log.info("resetSlot(" + slot + ") @" + System.identityHashCode(this));
        // Example: slot (2,3,0) becomes the translation (2,-3,0).
        Vector3f v = slot.toVector3f();
        v.y = -v.y;
        setLocalTranslation(v);
    }

    protected void resetCountLabel( int count, int maxCount ) {
        // A max count of 1 means the item does not stack, so any existing label is removed and
        // none is shown.
        if( maxCount == 1 ) {
            if( countLabel != null ) {
                countLabel.removeFromParent();
                countLabel = null;
            }
            return;
        }

        if( countLabel == null ) {
            countLabel = new Label("10/10");
            countLabel.setLocalScale(labelScale);
            countLabel.setColor(ColorRGBA.White);
            countLabel.setShadowColor(ColorRGBA.Black);
            attachChild(countLabel);
        }

        countLabel.setText(count + "/" + maxCount);

        // The label's size depends on its text, so it is moved again after every text change.
        resetLabelPosition();
    }

    protected void resetLabelPosition() {
        if( countLabel == null ) {
            return;
        }

        InventorySize2d itemSize = itemSizeRef.get();
        double slotWidth = itemSize.getXSlots();
        double slotHeight = itemSize.getYSlots();

        double x = slotWidth / bbSize.x;
        double y = slotHeight / bbSize.y;
        // This is the same scale as in resetItemSize, so bbSize.z * scale is the depth of the
        // fitted model. The label sits at that depth, in front of the model.
        double scale = Math.min(x, y) * 0.9;

        // Find the bottom right place to put the label
        Vector3f pref = countLabel.getPreferredSize().mult(countLabel.getLocalScale().x);
        // Lemur labels extend down and right from their origin, so this places the label's
        // bottom-right corner at the slot area's bottom-right corner.
        countLabel.setLocalTranslation((float)(slotWidth - pref.x), (float)-(slotHeight - pref.y),
                                       (float)(bbSize.z * scale));

    }

    /**
     * The previous model is detached, and the new one too, so that resetItemSize() sees no parent
     * and does not reattach it anywhere. It is then attached here, already fitted to the slot.
     */
    public void resetModel( Spatial model ) {

        if( this.model != null ) {
            detachChild(this.model);
        }
        this.model = model;
        if( model != null ) {
            model.removeFromParent();
        }

        // resetItemSize fits modelRef's current model, and every caller shown passes that same
        // model here.
        resetItemSize(itemSizeRef.get());
        resetSlot(slotRef.get());

        if( model != null ) {
            attachChild(model);
        }
    }
}
