package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The user configuration that is kept across runs, like the last game
 *  played.  It is stored in a file in the working directory and written
 *  on every change.
 */
public class ConfigurationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConfigurationState.class);

    public static final File CONFIG_FILE = new File("zenratia-user.properties");

    private final Properties props = new Properties();

    public ConfigurationState() {
    }

    /**
     *  Returns the game info stored under the key or null if there is none.
     */
    public GameInfo getGameInfo( String key ) {
        // worldDir marks a stored game. Without it, null is returned even if the other keys exist.
        String dir = props.getProperty(key + ".worldDir");
        if( dir == null ) {
            return null;
        }
        String entity = props.getProperty(key + ".userEntity");
        // Throws NumberFormatException if the stored entity id is not a number.
        EntityId userEntity = entity == null ? null : new EntityId(Long.parseLong(entity));
        return new GameInfo(new File(dir), props.getProperty(key + ".userId"), userEntity,
                            props.getProperty(key + ".host"));
    }

    /**
     *  Stores the value under the key and writes the configuration file.
     *  A GameInfo is stored field by field, anything else as its string.
     */
    public void set( String key, Object value ) {
        if( value instanceof GameInfo ) {
            GameInfo info = (GameInfo)value;
            // Null fields remove their keys, so values from an earlier game under the same key
            // don't linger.
            setProperty(key + ".worldDir", info.worldDir == null ? null : info.worldDir.getPath());
            setProperty(key + ".userId", info.userId);
            setProperty(key + ".userEntity", info.userEntity == null ? null : String.valueOf(info.userEntity.getId()));
            setProperty(key + ".host", info.host);
        } else {
            setProperty(key, value == null ? null : String.valueOf(value));
        }
        // Every set() rewrites the whole file. A set() before initialize() writes a file without
        // the entries not yet loaded.
        save();
    }

    protected void setProperty( String key, String value ) {
        if( value == null ) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    protected void load() {
        // A missing file means an empty configuration, as on a first run.
        if( !CONFIG_FILE.exists() ) {
            return;
        }
        try( InputStream in = new FileInputStream(CONFIG_FILE) ) {
            // Read as UTF-8 to match the writer used in save().
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch( IOException e ) {
            log.error("Error reading user configuration:" + CONFIG_FILE, e);
        }
    }

    protected void save() {
        try( OutputStream out = new FileOutputStream(CONFIG_FILE) ) {
            props.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "Zenratia user configuration");
        } catch( IOException e ) {
            log.error("Error writing user configuration:" + CONFIG_FILE, e);
        }
    }

    @Override
    protected void initialize( Application app ) {
        load();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
