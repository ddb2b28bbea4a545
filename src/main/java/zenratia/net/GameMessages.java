package zenratia.net;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.EnumSerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.net.EntitySerializers;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

import zenratia.es.CharacterName;
import zenratia.es.CharacterRelationship;
import zenratia.es.ChildOf;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimMarker;
import zenratia.es.ClaimPermissions;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.CustomMapLine;
import zenratia.es.CustomMapMarker;
import zenratia.es.DebugText;
import zenratia.es.Holding;
import zenratia.es.MapMarker;
import zenratia.es.MapToolType;
import zenratia.es.Morph;
import zenratia.es.MovementInput;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.es.PortalLink;
import zenratia.es.Race;
import zenratia.es.StatusText;
import zenratia.es.VisionEffect;
import zenratia.es.debug.DebugShape;
import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The game's network protocol: its name and version and the classes
 *  that cross the wire, registered with jME's Serializer.  Both the server
 *  and the client call initialize() before they connect.
 */
public class GameMessages {

    static Logger log = LoggerFactory.getLogger(GameMessages.class);

    public static final String GAME_NAME = "Zenratia";
    /**
     * Both sides must agree on this version. Raise it whenever the registered classes or their
     * order change.
     */
    public static final int PROTOCOL_VERSION = 1;

    /**
     *  Plain value classes used by the components, the RMI calls and the
     *  action parameters.  They come first: fields of final types (Quatd)
     *  take their serializer when the component is registered.
     */
    private static final Class[] VALUES = {
        Vec3d.class,
        Quatd.class,
        Vec3i.class,
        Object[].class,
        BlockHit.class,
        ObjectHit.class,
        Option.class
    };

    /**
     *  The entity components, sent by zay-es-net's entity data service.
     */
    private static final Class[] COMPONENTS = {
        ShapeInfo.class,
        SpawnPosition.class,
        BodyPosition.class,
        CharacterName.class,
        CharacterRelationship.class,
        ChildOf.class,
        ClaimArea.class,
        ClaimMarker.class,
        ClaimPermissions.class,
        ContainedIn.class,
        ContainerVolume.class,
        CustomMapLine.class,
        CustomMapMarker.class,
        DebugText.class,
        Holding.class,
        MapMarker.class,
        MapToolType.class,
        Morph.class,
        MovementInput.class,
        ObjectFocus.class,
        ObjectName.class,
        ObjectTypeInfo.class,
        ObjectVolume.class,
        OwnedBy.class,
        PortalLink.class,
        Race.class,
        StatusText.class,
        VisionEffect.class,
        DebugShape.class,
        WorldAge.class,
        WorldSeed.class
    };

    private static boolean initialized;

    /**
     *  Registers the classes.  Only the first call registers: once a server
     *  in this process has a connection the registry is locked.
     */
    public static synchronized void initialize() {
        // The check and the flag sit inside the synchronized method, so concurrent first calls
        // register once.
        if( initialized ) {
            return;
        }
        // Set before registering, so a registration that throws is not retried by later calls.
        initialized = true;
        log.info("Registering network classes");

        // EntityId, Name and the entity filters
        EntitySerializers.initialize();

        FieldSerializer fieldSerializer = new FieldSerializer();
        // The values go first so the component fields of final types, such as Quatd, find their
        // serializer.
        for( Class type : VALUES ) {
            // Object[] needs ArraySerializer, not the field serializer, and its elements must
            // themselves be registered types.
            if( type.isArray() ) {
                Serializer.registerClass(type, new ArraySerializer());
            } else {
                Serializer.registerClass(type, fieldSerializer);
            }
        }
        // jME assigns class ids in registration order. Moving this or any entry shifts the ids,
        // and both sides then disagree.
        Serializer.registerClass(PromptType.class, new EnumSerializer());
        // Components come last, after every value type their fields use.
        for( Class type : COMPONENTS ) {
            Serializer.registerClass(type, fieldSerializer);
        }
    }
}
