/*
 * Callbacks through which the item UI reports combine checks, combines, drops between sections and
 * clicks. canCombine answers through a Consumer rather than a return value, so its result can
 * arrive later.
 */
package zenratia.client.ui.item;

import com.simsilica.mathd.Vec3i;

import java.util.function.Consumer;

/**
 *  Receives the item and container section events.
 */
public interface ItemListener {

    public void canCombine( Item source, Item target, Consumer<Boolean> availability );

    public void combine( Item source, Item target, ContainerSection section );

    public void itemDropped( Item item, ContainerSection from, ContainerSection to, Vec3i targetSlot );

    public void click( int mouseButton, int clickCount, ContainerSection section, Item item, Vec3i targetSlot );
}
