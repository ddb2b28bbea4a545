package zenratia.world;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import com.simsilica.mathd.Vec3d;

/**
 *  The basic facts about a world: its folder, name, terrain seed, the
 *  point where new players start and its age.  They are kept in the
 *  plain properties file "world.properties" in the world's folder, so
 *  that worlds can be listed and reopened.
 */
public class WorldInfo {

    /**
     * The same file name is used for reading and writing.
     */
    public static final String INFO_FILE = "world.properties";

    private final File directory;
    private final String name;
    private final long seed;
    private final Vec3d spawnPoint;
    private final long age;

    public WorldInfo( File directory, String name, long seed, Vec3d spawnPoint, long age ) {
        this.directory = directory;
        this.name = name;
        this.seed = seed;
        this.spawnPoint = spawnPoint;
        this.age = age;
    }

    /**
     *  Reads the info of the world in the specified folder.
     *  Returns null if the folder holds no world info file.
     */
    public static WorldInfo read( File directory ) throws IOException {
        File file = new File(directory, INFO_FILE);
        // A missing file is not an error. The caller gets null and can treat the folder as holding
        // no world.
        if( !file.isFile() ) {
            return null;
        }
        Properties props = new Properties();
        try( Reader in = new FileReader(file) ) {
            props.load(in);
        }
        String name = props.getProperty("name");
        // Only the name is required. A file with just a name reads as seed 0, spawn (0, 0, 0) and
        // age 0.
        if( name == null ) {
            throw new IOException("No world name in:" + file);
        }
        try {
            // Number errors are rethrown as IOException, so callers handle one kind of failure.
            long seed = Long.parseLong(props.getProperty("seed", "0"));
            Vec3d spawn = new Vec3d(Double.parseDouble(props.getProperty("spawn.x", "0")),
                                    Double.parseDouble(props.getProperty("spawn.y", "0")),
                                    Double.parseDouble(props.getProperty("spawn.z", "0")));
            long age = Long.parseLong(props.getProperty("age", "0"));
            return new WorldInfo(directory, name, seed, spawn, age);
        } catch( NumberFormatException e ) {
            throw new IOException("Bad number in:" + file, e);
        }
    }

    /**
     *  Writes this info to the world info file in the world's folder.
     */
    public void write() throws IOException {
        Properties props = new Properties();
        // The name must not be null here: Properties rejects null values.
        props.setProperty("name", name);
        props.setProperty("seed", String.valueOf(seed));
        // Double.toString() and parseDouble() round-trip exactly, so the spawn point reads back
        // unchanged.
        props.setProperty("spawn.x", String.valueOf(spawnPoint.x));
        props.setProperty("spawn.y", String.valueOf(spawnPoint.y));
        props.setProperty("spawn.z", String.valueOf(spawnPoint.z));
        props.setProperty("age", String.valueOf(age));
        // Replaces the whole file. Keys that are not set above are lost.
        try( Writer out = new FileWriter(new File(directory, INFO_FILE)) ) {
            // store() also writes the comment and a timestamp line at the top of the file.
            props.store(out, "Zenratia world");
        }
    }

    public File getDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    public Vec3d getSpawnPoint() {
        return spawnPoint;
    }

    /**
     *  Returns the world's age in nanoseconds of game-server time
     *  when it was last closed.
     */
    public long getAge() {
        return age;
    }

    /**
     *  Returns a copy of this info with the specified age.
     */
    public WorldInfo withAge( long age ) {
        // WorldInfo is never changed; a new age means a new object.
        return new WorldInfo(directory, name, seed, spawnPoint, age);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + name + ", directory=" + directory
                + ", seed=" + seed + ", spawnPoint=" + spawnPoint + ", age=" + age + "]";
    }
}
