package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  A link from one portal (the source) to another (the target).  A
 *  disabled link exists but cannot be travelled.
 */
public class PortalLink implements EntityComponent {

    /**
     * There are no setters. Enabling or disabling a link means setting a new PortalLink with the
     * same source and target.
     */
    private EntityId source;
    private EntityId target;
    /**
     * False keeps the link and its ends in place but blocks travel.
     */
    private boolean enabled;

    protected PortalLink() {
    }

    public PortalLink( EntityId source, EntityId target, boolean enabled ) {
        this.source = source;
        this.target = target;
        this.enabled = enabled;
    }

    public EntityId getSource() {
        return source;
    }

    public EntityId getTarget() {
        return target;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[source=" + source + ", target=" + target + ", enabled=" + enabled + "]";
    }
}
