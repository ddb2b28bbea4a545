package zenratia.client.ui.map;

import com.jme3.math.Vector2f;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.VersionedList;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.BackgroundRetrieverState;
import zenratia.es.CustomMapMarker;
import zenratia.es.ObjectName;
import zenratia.es.OwnedBy;
import zenratia.shape.IconName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The marker icons that an entity offers, for picking the icon of
 *  a custom map marker.  Each icon is an entity owned by that entity
 *  with a CustomMapMarker component (the icon id and default sizes)
 *  and an ObjectName; the icon and name strings are resolved in the
 *  background.
 */
public class IconSet {

    static Logger log = LoggerFactory.getLogger(IconSet.class);

    private EntityData ed;
    private EntityId owner;
    private BackgroundRetrieverState retriever;
    private EntitySet entities;
    private VersionedList<Icon> icons = new VersionedList<>();
    private Map<EntityId, Icon> index = new HashMap<>();

    public IconSet( EntityData ed, EntityId owner, BackgroundRetrieverState retriever ) {
        this.ed = ed;
        this.owner = owner;
        this.retriever = retriever;
    }

    /**
     *  The live list of icons: the same list object for the life of this
     *  set, changed as icons come, go or get their names.
     */
    public VersionedList<Icon> getIcons() {
        return icons;
    }

    public void start() {
        // Only owned entities with both CustomMapMarker and ObjectName are icons. An entity that
        // loses either one is reported as removed.
        entities = ed.getEntities(OwnedBy.filter(owner), OwnedBy.class, CustomMapMarker.class, ObjectName.class);
        for( Entity e : entities ) {
            addIcon(e);
        }
    }

    public void update() {
        // False means nothing changed since the last call.
        if( !entities.applyChanges() ) {
            return;
        }
        // Removals, additions and changes are handled in that order, using the index to find each
        // entity's Icon.
        for( Entity e : entities.getRemovedEntities() ) {
            icons.remove(index.remove(e.getId()));
        }
        for( Entity e : entities.getAddedEntities() ) {
            addIcon(e);
        }
        for( Entity e : entities.getChangedEntities() ) {
            // A changed entity resolves both of its strings again into the same Icon object, so
            // views keep their place in the list.
            resetIcon(index.get(e.getId()), e);
        }
    }

    /**
     * start() must come before update() and stop(), because both use the entity set it creates.
     */
    public void stop() {
        entities.release();
        entities = null;
        icons.clear();
        index.clear();
    }

    protected void addIcon( Entity e ) {
        Icon icon = new Icon();
        // The icon is put in the index and the list before its strings are requested, so refresh()
        // can find it when a callback arrives.
        index.put(e.getId(), icon);
        icons.add(icon);
        resetIcon(icon, e);
    }

    protected void resetIcon( Icon icon, Entity e ) {
        icon.iconId = e.get(CustomMapMarker.class).getIconId();
        // Results arrive later in callbacks. A callback for an icon that has since been removed or
        // cleared finds no index in refresh(), so it leaves the list alone.
        retriever.getString(icon.iconId, s -> {
            icon.iconName = s;
            refresh(icon);
        });
        retriever.getString(e.get(ObjectName.class).getNameId(), s -> {
            icon.name = s;
            refresh(icon);
        });
    }

    /**
     *  Setting the icon in its own place bumps the list version so that
     *  views of the list rebuild the icon's panel.
     */
    protected void refresh( Icon icon ) {
        int i = icons.indexOf(icon);
        // A negative index means the icon is no longer in the list.
        if( i >= 0 ) {
            icons.set(i, icon);
        }
    }

    /**
     *  One icon: its icon string id and a panel that shows it with its name.
     */
    public static class Icon {
        private int iconId;
        private String iconName;
        private String name;

        public int getIconId() {
            return iconId;
        }

        /**
         *  Returns a new label with the icon's name and image.
         */
        public Panel createLabel() {
            // Until their strings are resolved, the name shows as empty and the label has no
            // image.
            Label label = new Label(name == null ? "" : name);
            if( iconName != null ) {
                AtlasIconComponent ic = new AtlasIconComponent(IconName.parse(iconName));
                ic.setIconSize(new Vector2f(24, 24));
                label.setIcon(ic);
            }
            return label;
        }
    }
}
