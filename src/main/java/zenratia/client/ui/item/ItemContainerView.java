/*
 * Renders an ItemContainer in the world as a node holding one ContainerSectionView per section, a
 * clone of the container item's model scaled to the grid, and a small top menu of section tab
 * buttons. The constructor reads the initial state from versioned references, and
 * updateLogicalState polls them each frame, sending each change to a reset or update method.
 * Section views are keyed by section entity id and reused across list changes. The current
 * section's view is enabled, while the rest are disabled and pushed back along z.
 * resetModelPosition is the hub: once model, sizes and grid are known, it rescales the model, lays
 * out the sections and resizes the top menu.
 */
package zenratia.client.ui.item;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.DragHandler;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Vec3d;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemContainerView extends Node {

    static Logger log = LoggerFactory.getLogger(ItemContainerView.class);

    private Node worldRoot;
    private ItemContainer container;
    private ItemListener itemListener;

    private VersionedReference<List<ContainerSection>> sectionsRef;
    private VersionedReference<ContainerSection> currentSectionRef;
    private ContainerSectionView sectionView;
    /**
     * Section views and tab buttons keyed by section entity id; updateSections rebuilds viewIndex
     * and prunes buttonIndex.
     */
    private Map<EntityId, ContainerSectionView> viewIndex = new HashMap<>();
    private Map<EntityId, SectionButton> buttonIndex = new HashMap<>();

    private Spatial model;
    private VersionedReference<InventorySize2d> containerSizeRef;
    private VersionedReference<Vec3d> containerPosRef;
    private VersionedReference<Spatial> modelRef;
    private VersionedReference<InventorySize2d> itemSizeRef;

    private Container topMenu;
    private Container sectionButtons;
    private Container windowButtons;
    /**
     * Scale applied to the top menu; lengths in its local units are world lengths divided by this
     * value.
     */
    private float topMenuScale = 0.04f;
    /**
     * Last maxWidth used for the button layout, so an unforced relayout can skip when the width
     * has not changed.
     */
    private double lastMenuWidth = 0;

    public ItemContainerView( Node worldRoot, ItemContainer container, ItemListener itemListener ) {

        this.worldRoot = worldRoot;
        this.container = container;
        this.itemListener = itemListener;

        this.topMenu = new Container(new BorderLayout());
        topMenu.setLocalScale(topMenuScale);
        this.sectionButtons = topMenu.addChild(new Container(),
                                       BorderLayout.Position.West);
        this.windowButtons = topMenu.addChild(createRow(),
                                        BorderLayout.Position.East);
        windowButtons.addChild(new Button("?", new ElementId("section.button")));

        attachChild(topMenu);

        // Sections are read before containerSizeRef exists, which is why updateSectionButtonLayout
        // tolerates a null size reference and falls back to a width of 100.
        this.sectionsRef = container.getSections().createReference();
        this.currentSectionRef = container.createCurrentSectionRef();
        updateSections(sectionsRef.get());
        resetCurrentSection(currentSectionRef.get());

        this.containerSizeRef = container.createContainerSizeRef();
        this.containerPosRef = container.createContainerPositionRef();
        this.modelRef = container.getContainerItem().createModelRef();
        this.itemSizeRef = container.getContainerItem().createItemSizeRef();

        // Until resetModel runs, model is null, so the earlier resetModelPosition calls from
        // resetCurrentSection and resetContainerSize return at once. resetModel must follow the
        // size references, because once a model is present resetModelPosition reads them.
        resetContainerSize(containerSizeRef.get());
        resetModel(modelRef.get());
        resetPosition(containerPosRef.get());

        // Add the drag handler
        CursorEventControl.addListenersToSpatial(this, new DragHandler());
    }

    @Override
    public void updateLogicalState(float tpf) {
        super.updateLogicalState(tpf);

        // Each update() returns true only when its source changed since the last check, so each
        // handler runs once per change.
        if( sectionsRef.update() ) {
            updateSections(sectionsRef.get());
        }
        if( currentSectionRef.update() ) {
            resetCurrentSection(currentSectionRef.get());
        }
        if( containerSizeRef.update() ) {
            resetContainerSize(containerSizeRef.get());
        }
        if( modelRef.update() ) {
            resetModel(modelRef.get());
        }
        if( itemSizeRef.update() ) {
            resetModelPosition();
        }
        if( containerPosRef.update() ) {
            resetPosition(containerPosRef.get());
        }
    }

    /**
     * Example: given views for sections A and B and a new list [B, C], B's view is reused, C gets
     * a new attached view and button, and A's view is detached and its button dropped. Buttons are
     * matched the same way, so a reused section keeps its button. The button layout is forced
     * afterwards because the set of tabs changed.
     */
    protected void updateSections( List<ContainerSection> sections ) {

        Set<ContainerSectionView> oldViews = new HashSet<>(viewIndex.values());
        Map<EntityId, ContainerSectionView> newViews = new HashMap<>();

        for( ContainerSection section : sections ) {
            ContainerSectionView view = viewIndex.get(section.getEntityId());
            if( view == null ) {
                view = new ContainerSectionView(worldRoot, section, itemListener);
                attachChild(view);
            }
            newViews.put(section.getEntityId(), view);

            SectionButton button = buttonIndex.get(section.getEntityId());
            if( button == null ) {
                button = new SectionButton(section);
                buttonIndex.put(section.getEntityId(), button);
            }
        }

        // Everything that was indexed before and is not reused gets removed
        oldViews.removeAll(newViews.values());
        for( ContainerSectionView old : oldViews ) {
            old.removeFromParent();
            buttonIndex.remove(old.getSection().getEntityId());
        }

        // Reset the mapping for checking again later
        this.viewIndex = newViews;

        updateSectionButtonLayout(true);
    }

    protected Container createRow() {
        return new Container( new SpringGridLayout(Axis.X, Axis.Y, FillMode.None, FillMode.None) );
    }

    /**
     * Marks the current section's button selected, comparing sections by identity, and enables
     * only the view held in sectionView. Sections lacking a view or button are logged and skipped.
     */
    protected void updateSectionState() {

        for( ContainerSection section : sectionsRef.get() ) {
            ContainerSectionView view = viewIndex.get(section.getEntityId());
            if( view == null ) {
                log.warn("Missing view for:" + section);
                continue;
            }

            SectionButton b = buttonIndex.get(section.getEntityId());
            if( b == null ) {
                log.warn("Missing button for:" + section);
                continue;
            }

            b.getAction().setSelected(section == currentSectionRef.get());

            if( view == sectionView ) {
                view.setEnabled(true);
            } else {
                view.setEnabled(false);
            }
        }
    }

    /**
     * maxWidth is the container's slot width in menu units, trimmed to 85%: 10 slots give 10 /
     * 0.04 * 0.85 = 212.5. Without a size yet it uses 100. An unforced call with the same width
     * does nothing.
     */
    protected void updateSectionButtonLayout( boolean force ) {
        float maxWidth;
        if( containerSizeRef != null && containerSizeRef.get() != null ) {
            InventorySize2d size = containerSizeRef.get();
            maxWidth = size.getXSlots() / topMenuScale * 0.85f;
        } else {
            maxWidth = 100;
        }

        if( !force && maxWidth == lastMenuWidth ) {
            return;
        }
        this.lastMenuWidth = maxWidth;

        List<ContainerSection> sections = this.sectionsRef.get();

        // Clearing comes before the section-count check, so a single-section container ends up
        // with no tabs at all.
        this.sectionButtons.clearChildren();

        // Lay the buttons out in rows, only when there is more than one section
        if( sections.size() <= 1 ) {
            return;
        }

        Container row = sectionButtons.addChild(createRow());
        for( ContainerSection section : sections ) {
            ContainerSectionView view = viewIndex.get(section.getEntityId());
            if( view == null ) {
                log.warn("Missing view for:" + section);
                continue;
            }

            SectionButton b = buttonIndex.get(section.getEntityId());
            if( b == null ) {
                log.warn("Missing button for:" + section);
                continue;
            }

            // Greedy wrapping: a button that would push the row past maxWidth starts a new row.
            // With maxWidth 212.5 and buttons 80 and 90 already in the row, a 60-wide button makes
            // 230 and moves to a new row.
            float rowWidth = row.getPreferredSize().x;
            float buttonWidth = b.getPreferredSize().x;
            if( rowWidth + buttonWidth > maxWidth ) {
                // Have to wrap
                row = sectionButtons.addChild(createRow());
                row.addChild(b);
            } else {
                row.addChild(b);
            }
        }

        updateSectionState();
    }

    /**
     * No view is detached here; only sectionView changes. Which view shows follows from setEnabled
     * in updateSectionState and from the z layout done through resetModelPosition. A section with
     * no view leaves sectionView null.
     */
    protected void resetCurrentSection( ContainerSection section ) {
        ContainerSectionView newView = viewIndex.get(section.getEntityId());

        log.info("resetCurrentSection(" + section + ")");
        if( newView == sectionView ) {
            return;
        }

        if( sectionView != null ) {
            log.info("detaching:" + sectionView);
        }
        sectionView = newView;
        if( sectionView != null ) {
            log.info("attaching:" + sectionView);
        }

        resetModelPosition();
        updateSectionState();
    }

    /**
     * A null model clears the field, and resetModelPosition then returns without touching the
     * scene.
     */
    protected void resetModel( Spatial model ) {

        // We clone the model because we resize it
        this.model = (model == null ? null : model.clone());

        resetModelPosition();
    }

    protected void resetModelPosition() {
        log.info("resetModelPosition() model:" + this.model);

        if( model == null ) {
            return;
        }

        // Both sizes must be known; until then the model keeps whatever transform it already had.
        InventorySize2d itemSize = itemSizeRef.get();
        InventorySize2d containerSize = containerSizeRef.get();
        if( itemSize == null || containerSize == null ) {
            return;
        }

        model.setLocalRotation(containerSize.getRotation().toQuaternion());

        // Detaching and resetting scale and translation first makes getWorldBound measure the
        // model with only the container rotation applied, independent of earlier scaling or this
        // node's transform.
        model.removeFromParent();
        model.setLocalScale(1);
        model.setLocalTranslation(0, 0, 0);
        BoundingBox bb = (BoundingBox)model.getWorldBound();

        // We want the item-size to map to the dialog-size exactly
        Vec3d gridSize = sectionView.getGridSize();
        Vec3d iSize = containerSize.getRotation().mult(itemSize.getSize());
        Vec3d cSize = containerSize.getRotation().mult(containerSize.getSize());
        Vec3d bbSize = new Vec3d(bb.getExtent(null)).multLocal(2);

        // This applies the item's share of the container to the grid size. An item 4 slots wide in
        // an 8-slot container over an 8-unit grid wants 4 * 8 / 8 = 4 units, or 4.4 after the
        // buffer below.
        double xDesired = iSize.x * gridSize.x / cSize.x;
        double yDesired = iSize.y * gridSize.y / cSize.y;

        // Kind of hacky but I need a few pixels buffer to make sure the outlines
        // of the model don't get cut off.
        xDesired += 0.40;
        yDesired += 0.40;

        double xScale = xDesired / bbSize.x;
        double yScale = yDesired / bbSize.y;
        // The larger scale wins, so the model reaches both desired extents and may overshoot the
        // other axis; with a 2-unit bound width, the 4.4 above gives 2.2.
        double scale = Math.max(xScale, yScale);
        model.setLocalScale((float)scale);

        // Try to put it left and top like other things
        double xOffset = gridSize.x * 0.5 - bb.getCenter().x * scale;
        // Grid y runs negative downward, so the grid's middle is at -gridSize.y / 2; subtracting
        // the scaled bound center centers the model on the grid.
        double yOffset = -(gridSize.y * 0.5) - bb.getCenter().y * scale;

        // Push the model back along z by its scaled center
        double zOffset = -(bb.getCenter().z * 2 * scale);
        // Scaled z depth of the model, used to spread the sections
        double zSize = (bb.getZExtent() * 2 * scale);

        model.setLocalTranslation((float)xOffset, (float)yOffset, (float)zOffset);
        model.move(0, 0, -0.02f);

        attachChild(model);

        // zSize is the model's full scaled depth, across which layoutSections spreads the
        // non-current sections.
        layoutSections(zSize);

        // Now that we know the grid size, the top menu is probably different
        updateSectionButtonLayout(false);

        // Clearing the preferred size lets the layout compute a fresh height; only the width is
        // then set to span the grid, so an 8-unit grid gives 8 / 0.04 = 200 menu units.
        topMenu.setPreferredSize(null);
        Vector3f pref = topMenu.getPreferredSize();
        pref.x = (float)(gridSize.x / topMenuScale);
        topMenu.setPreferredSize(pref);

        // Position it above the window section
        float borderSize = 0.2f;  // this should be fetched
        // The menu's world height is pref.y times 0.04; adding the border size lifts it above y 0,
        // where the grid starts.
        topMenu.setLocalTranslation(0, pref.y * topMenuScale + borderSize, 0);
    }

    /**
     * Example: zSize 1.0, sections [A, B, C] with B current gives spacing 1.0 / 5 = 0.2. A sits at
     * -0.2, B at 0 and C at -0.6, since the offset advances for every section, the current one
     * included. A single section is just placed at the origin and enabled.
     */
    protected void layoutSections( double zSize ) {
        List<ContainerSection> sections = sectionsRef.get();
        if( sections.size() <= 1 ) {
            if( sectionView != null ) {
                sectionView.setLocalTranslation(0, 0, 0);
                sectionView.setEnabled(true);
            }
            return;
        }

        // The current section sits at zero; the others are spaced evenly
        // behind it along z.
        int count = sections.size();
        double spacing = zSize / (count+2);

        double zOffset = -spacing;
        for( ContainerSection section : sections ) {
            ContainerSectionView view = viewIndex.get(section.getEntityId());
            if( view == sectionView ) {
                view.setLocalTranslation(0, 0, 0);
                view.setEnabled(true);
            } else {
                view.setLocalTranslation(0, 0, (float)zOffset);
                view.setEnabled(false);
            }
            zOffset -= spacing;
        }
    }

    /**
     * Every view gets the new size, not only the current one, and the model is then rescaled to
     * match.
     */
    protected void resetContainerSize( InventorySize2d size ) {
        for( ContainerSectionView view : viewIndex.values() ) {
            view.resetContainerSize(size);
        }
        resetModelPosition();
    }

    /**
     * The whole view, tabs included, moves to the container's position.
     */
    protected void resetPosition( Vec3d pos ) {
        setLocalTranslation(pos.toVector3f());
    }

    /**
     * Tab button whose text uses selectedColor while its action is selected and the style's own
     * color otherwise.
     */
    protected class SectionButton extends ActionButton {

        private ColorRGBA textColor = new ColorRGBA(0.9f, 0.3f, 0.8f, 0.7f);
        private ColorRGBA selectedColor = new ColorRGBA(0.3f, 0.3f, 1f, 0.9f);

        public SectionButton( ContainerSection section ) {
            super(new SectionAction(section), new ElementId("section.button"));
            // The style color replaces the field's initial value and becomes the unselected color.
            this.textColor = getColor();
            updateTextColor();
        }

        protected void updateTextColor() {
            // textColor is still null while the ActionButton constructor runs, because this
            // class's field initializers run after it; the check guards any call made during that
            // constructor.
            if( textColor == null ) {
                return;
            }
            if( getAction().isSelected() ) {
                setColor(selectedColor);
            } else {
                setColor(textColor);
            }
        }

        @Override
        protected void updateText() {
            super.updateText();
            updateTextColor();
        }
    }

    /**
     * Switches the container's current section. The view reacts on its next updateLogicalState,
     * through currentSectionRef, rather than directly.
     */
    protected class SectionAction extends Action {
        private ContainerSection section;
        private VersionedReference<String> nameRef;

        public SectionAction( ContainerSection section ) {
            this.section = section;
            this.nameRef = section.createNameRef();
        }

        @Override
        public long getVersion() {
            // Include the section name's version so name changes refresh the button
            return super.getVersion() + nameRef.getObjectVersion();
        }

        public String getName() {
            return section.getName();
        }

        @Override
        public void execute( Button source ) {
            log.info("Switch to:" + section);
            container.setCurrentSection(section);
        }
    }
}
