package zenratia.world;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import zenratia.es.CharacterName;
import zenratia.es.OwnedBy;
import zenratia.world.es.WorldSeed;

public class WorldManagerTest {

    @Test
    public void createsListsAndReopensAWorld( @TempDir Path temp ) throws Exception {
        File dir = new File(temp.toFile(), "my-world");

        WorldManager created = WorldManager.createWorld(dir, "My World", 1234L);
        EntityId world = created.getWorldEntity();
        assertEquals("My World", created.getName(world));
        assertEquals(world, created.findNamedEntity("My World"));
        assertEquals(1234L, created.getEntityData().getComponent(world, WorldSeed.class).getSeed());
        created.close();

        WorldInfo info = WorldManager.readInfo(dir);
        assertNotNull(info);
        assertEquals("My World", info.getName());
        assertEquals(1234L, info.getSeed());
        assertEquals(created.getInfo().getSpawnPoint(), info.getSpawnPoint());

        WorldManager reopened = WorldManager.openWorld(dir);
        try {
            assertEquals(dir, reopened.getInfo().getDirectory());
            assertEquals("My World", reopened.getInfo().getName());
            EntityId player = reopened.getEntityData().createEntity();
            reopened.getEntityData().setComponents(player, new Name("someone@somewhere"));
            assertEquals(player, reopened.findNamedEntity("someone@somewhere"));
        } finally {
            reopened.close();
        }
    }

    @Test
    public void keepsPlayersAndCharactersAcrossAReopen( @TempDir Path temp ) throws Exception {
        File dir = new File(temp.toFile(), "kept");
        WorldManager created = WorldManager.createWorld(dir, "Kept", 7L);
        EntityData ed = created.getEntityData();
        EntityId player = ed.createEntity();
        ed.setComponents(player, new Name("someone@somewhere"));
        EntityId character = ed.createEntity();
        ed.setComponents(character, new CharacterName("Ann", "Smith"), new OwnedBy(player));
        created.close();

        WorldManager reopened = WorldManager.openWorld(dir);
        try {
            assertEquals(created.getWorldEntity(), reopened.getWorldEntity());
            assertEquals(player, reopened.findNamedEntity("someone@somewhere"));
            assertEquals(character, reopened.getEntityData().findEntity(OwnedBy.filter(player), OwnedBy.class));
            assertEquals("Ann Smith", reopened.getEntityData().getComponent(character, CharacterName.class).getFullName());
        } finally {
            reopened.close();
        }
    }

    @Test
    public void readInfoIsNullForAFolderWithoutAWorld( @TempDir Path temp ) {
        assertNull(WorldManager.readInfo(temp.toFile()));
    }

    @Test
    public void createRefusesAnExistingWorld( @TempDir Path temp ) throws Exception {
        File dir = temp.toFile();
        WorldManager.createWorld(dir, "First", 1L).close();
        assertThrows(java.io.IOException.class, () -> WorldManager.createWorld(dir, "Second", 2L));
    }
}
