/*
 * Checks that a world created on disk in a JUnit temporary directory can be closed, read through
 * readInfo without opening it, and reopened with its name, seed, spawn point and entities intact.
 * One test stores a player, a character owned by it, a tool the character holds and carries, and
 * map marks, then compares every component after reopening, including names kept as string ids in
 * the entity data's string table. Two short tests cover a folder with no world and creating over
 * an existing world.
 */
package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mathd.Vec3d;

import zenratia.es.CharacterName;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.CustomMapLine;
import zenratia.es.CustomMapMarker;
import zenratia.es.Holding;
import zenratia.es.MapToolType;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.es.OwnedBy;
import zenratia.world.es.WorldSeed;

public class WorldManagerTest {

    @Test
    public void createsListsAndReopensAWorld( @TempDir Path temp ) throws Exception {
        File dir = new File(temp.toFile(), "my-world");

        // The world entity is expected to get the name, findable through findNamedEntity, and a
        // WorldSeed holding 1234.
        WorldManager created = WorldManager.createWorld(dir, "My World", 1234L);
        EntityId world = created.getWorldEntity();
        assertEquals("My World", created.getName(world));
        assertEquals(world, created.findNamedEntity("My World"));
        assertEquals(1234L, created.getEntityData().getComponent(world, WorldSeed.class).getSeed());
        // The world is closed before readInfo and openWorld look at the same directory.
        created.close();

        WorldInfo info = WorldManager.readInfo(dir);
        assertNotNull(info);
        assertEquals("My World", info.getName());
        assertEquals(1234L, info.getSeed());
        // The spawn point read back from disk must equal the one the created world reported.
        assertEquals(created.getInfo().getSpawnPoint(), info.getSpawnPoint());

        WorldManager reopened = WorldManager.openWorld(dir);
        try {
            assertEquals(dir, reopened.getInfo().getDirectory());
            assertEquals("My World", reopened.getInfo().getName());
            // An entity named in the reopened world must be found by name at once, so name lookups
            // work on new entities after a reopen.
            EntityId player = reopened.getEntityData().createEntity();
            reopened.getEntityData().setComponents(player, new Name("someone@somewhere"));
            assertEquals(player, reopened.findNamedEntity("someone@somewhere"));
        } finally {
            reopened.close();
        }
    }

    @Test
    public void keepsPlayersCharactersAndTheirThingsAcrossAReopen( @TempDir Path temp ) throws Exception {
        File dir = new File(temp.toFile(), "kept");
        WorldManager created = WorldManager.createWorld(dir, "Kept", 7L);
        EntityData ed = created.getEntityData();
        EntityId player = ed.createEntity();
        ed.setComponents(player, new Name("someone@somewhere"));
        EntityId character = ed.createEntity();
        // OwnedBy links the character to the player; after the reopen the character is found again
        // by filtering on that owner.
        ed.setComponents(character, new CharacterName("Ann", "Smith"), new OwnedBy(player));
        // What the character carries, holds and has marked on its map
        EntityId tool = ed.createEntity();
        // ShapeInfo and ObjectName are built with the entity data because they store strings as
        // ids; reading the names back after the reopen shows that the string table was kept too.
        ed.setComponents(tool, ShapeInfo.create("tool.blocks", 0.05, ed), ObjectName.create("Block", ed),
                         new ObjectVolume(new Vec3d(0.05, 0.05, 0.05)), new ContainerVolume(new Vec3d(0.1, 0.1, 0.1)),
                         new ContainedIn(character, character, 0, 2, 1, 1));
        // getStringId with true adds "Block" to the string table if it is missing; Holding keeps
        // that id and the tool as its target.
        ed.setComponent(character, new Holding(tool, ed.getStrings().getStringId("Block", true)));
        EntityId marks = ed.createEntity();
        // The third CustomMapMarker argument, 6, is the pin size checked after the reopen.
        ed.setComponents(marks, new MapToolType(ed.getStrings().getStringId("marker", true), 0),
                         new CustomMapMarker(0, 16, 6, 42), CustomMapLine.create(new Vec3d(1, 0, 2), new Vec3d(3, 0, 4), "Block", ed));
        created.close();

        WorldManager reopened = WorldManager.openWorld(dir);
        try {
            // Entity ids must be identical after the reopen, since the later checks look
            // components up by the ids created before closing.
            assertEquals(created.getWorldEntity(), reopened.getWorldEntity());
            assertEquals(player, reopened.findNamedEntity("someone@somewhere"));
            assertEquals(character, reopened.getEntityData().findEntity(OwnedBy.filter(player), OwnedBy.class));
            assertEquals("Ann Smith", reopened.getEntityData().getComponent(character, CharacterName.class).getFullName());
            EntityData kept = reopened.getEntityData();
            assertEquals("Block", kept.getComponent(character, Holding.class).getManipulatorTypeName(kept));
            assertEquals(tool, kept.getComponent(character, Holding.class).getTarget());
            assertEquals("Block", kept.getComponent(tool, ObjectName.class).getName(kept));
            assertEquals("tool.blocks", kept.getComponent(tool, ShapeInfo.class).getShapeName(kept));
            assertEquals(new Vec3d(0.05, 0.05, 0.05), kept.getComponent(tool, ObjectVolume.class).getSize());
            assertEquals(new Vec3d(0.1, 0.1, 0.1), kept.getComponent(tool, ContainerVolume.class).getSize());
            // The 2 passed fourth to ContainedIn must come back from getX.
            assertEquals(2, kept.getComponent(tool, ContainedIn.class).getX());
            assertEquals("marker", kept.getStrings().getString(kept.getComponent(marks, MapToolType.class).getTypeId()));
            assertEquals(6, kept.getComponent(marks, CustomMapMarker.class).getPinSize());
            assertEquals(new Vec3d(3, 0, 4), kept.getComponent(marks, CustomMapLine.class).getEnd2());
        } finally {
            reopened.close();
        }
    }

    @Test
    public void readInfoIsNullForAFolderWithoutAWorld( @TempDir Path temp ) {
        // A folder with no world gives null rather than an exception.
        assertNull(WorldManager.readInfo(temp.toFile()));
    }

    @Test
    public void createRefusesAnExistingWorld( @TempDir Path temp ) throws Exception {
        File dir = temp.toFile();
        // The first world is closed at once; creating a second in the same directory must throw
        // IOException.
        WorldManager.createWorld(dir, "First", 1L).close();
        assertThrows(java.io.IOException.class, () -> WorldManager.createWorld(dir, "Second", 2L));
    }
}
