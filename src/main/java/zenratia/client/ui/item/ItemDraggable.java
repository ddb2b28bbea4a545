/*
 * Drag payload for an item view, carrying an ItemBorder sized to the item's slot footprint to mark
 * the slots under the drag. updateDragStatus recolors that border as the target changes, and
 * release detaches it from whatever grid holds it.
 */
package zenratia.client.ui.item;

import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.renderer.ViewPort;
import com.simsilica.lemur.dnd.DefaultDraggable;
import com.simsilica.lemur.dnd.DragStatus;

import zenratia.item.InventorySize2d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemDraggable extends DefaultDraggable {

    static Logger log = LoggerFactory.getLogger(ItemDraggable.class);

    private static ColorRGBA PENDING_COLOR = new ColorRGBA(0.2f, 0.2f, 0.1f, 0.7f);
    private static ColorRGBA INVALID_COLOR = new ColorRGBA(0.4f, 0.1f, 0.1f, 0.5f);
    private static ColorRGBA NULL_COLOR = new ColorRGBA(0, 0, 0, 0);

    private ItemView itemView;
    private ItemBorder border;

    public ItemDraggable( ViewPort view, ItemView itemView, Vector2f start ) {
        super(view, itemView, start);
        this.itemView = itemView;

        InventorySize2d size = itemView.getItem().getItemSize();
        border = new ItemBorder(size.getXSlots(), size.getYSlots());
    }

    public ItemView getItemView() {
        return itemView;
    }

    public ItemBorder getBorder() {
        return border;
    }

    /**
     * Invalid targets tint the border reddish and valid ones use the pending color. Any other
     * status uses the fully transparent NULL_COLOR, which hides the border while it stays
     * attached.
     */
    @Override
    public void updateDragStatus( DragStatus status ) {
        log.info("updateDragStatus(" + status + ")");
        switch( status ) {
            case InvalidTarget:
                border.setColor(INVALID_COLOR);
                break;
            case ValidTarget:
                border.setColor(PENDING_COLOR);
                break;
            default:
                border.setColor(NULL_COLOR);
                break;
        }
    }

    public void release() {
        border.setParentGrid(null);
    }
}
