/*
 * Holds the client's startup settings in two sorted maps. One holds the defaults read from a
 * classpath properties resource. The other holds the live settings, which start as a copy of the
 * defaults and are then overwritten by the settings file. Text values are typed on load as
 * Boolean, Integer, Float or String, and the getters convert a stored value to the type of the
 * caller's default. One lazily made instance is shared through getInstance, and save() writes back
 * only the keys whose values differ from the defaults.
 */
package zenratia.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The startup settings of the client.  The defaults ship with the code
 *  as a resource and are overridden by the settings file in the working
 *  directory.  save() writes the settings that differ from the defaults
 *  back to that file.
 */
public class ZenratiaConfig {

    static Logger log = LoggerFactory.getLogger(ZenratiaConfig.class);

    public static final String DEFAULTS_RESOURCE = "/zenratia-config-defaults.properties";
    public static final File SETTINGS_FILE = new File("zenratia.properties");

    /**
     * An optional sign and digits only, such as "-42".
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
    /**
     * A decimal with an optional exponent, such as "1.5", ".5", "2." or "3e4". Plain integers
     * match too, but INTEGER catches them first.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?");

    /**
     * Made on the first getInstance call, under the class lock.
     */
    private static ZenratiaConfig instance;

    private final File file;
    private final Map<String, Object> defaults = new TreeMap<>();
    private final Map<String, Object> settings = new TreeMap<>();

    /**
     * A missing or unreadable defaults resource or settings file is logged and left out rather
     * than thrown.
     */
    ZenratiaConfig( File file ) {
        this.file = file;
        try( InputStream in = ZenratiaConfig.class.getResourceAsStream(DEFAULTS_RESOURCE) ) {
            if( in == null ) {
                log.warn("No default settings found at:" + DEFAULTS_RESOURCE);
            } else {
                load(in, defaults);
            }
        } catch( IOException e ) {
            log.error("Error reading default settings:" + DEFAULTS_RESOURCE, e);
        }
        // Starting from the defaults gives keys missing from the file a value; file entries then
        // replace them key by key.
        settings.putAll(defaults);
        if( file.exists() ) {
            try( InputStream in = new FileInputStream(file) ) {
                load(in, settings);
                log.info("Loaded settings from:" + file.getAbsolutePath());
            } catch( IOException e ) {
                log.error("Error reading settings:" + file, e);
            }
        }
    }

    public static synchronized ZenratiaConfig getInstance() {
        if( instance == null ) {
            instance = new ZenratiaConfig(SETTINGS_FILE);
        }
        return instance;
    }

    /**
     *  Writes the settings that differ from the shipped defaults to the
     *  settings file in the working directory.
     */
    public static void save() {
        getInstance().write();
    }

    /**
     *  The live settings map.  Changes made to it are written by save().
     */
    public Map<String, Object> getStartupSettings() {
        // The map itself, not a copy, so callers change the very map that write() saves.
        return settings;
    }

    /**
     *  Returns the setting converted to the type of the default value,
     *  or the default when the setting is not set.  With a null default
     *  the stored value is returned as is.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStartupSetting( String key, T defaultValue ) {
        Object value = settings.get(key);
        if( value == null ) {
            return defaultValue;
        }
        // A matching type needs no conversion. A stored Integer 60 asked for with default 30 comes
        // back directly; with default 1.0 it goes to convert and comes back as Double 60.0.
        if( defaultValue == null || defaultValue.getClass().isInstance(value) ) {
            return (T)value;
        }
        try {
            return (T)convert(value, defaultValue.getClass());
        } catch( IllegalArgumentException e ) {
            log.warn("Setting " + key + "=" + value + " is not a " + defaultValue.getClass().getSimpleName()
                    + ", using:" + defaultValue);
            return defaultValue;
        }
    }

    public double getStartupSettingDouble( String key, double defaultValue ) {
        // Autoboxing makes the default a Double, so the stored value is converted to Double before
        // unboxing.
        return getStartupSetting(key, defaultValue);
    }

    public int getStartupSettingInt( String key, int defaultValue ) {
        // The default becomes an Integer, so a stored Float 2.6 is rounded to 3 by convert.
        return getStartupSetting(key, defaultValue);
    }

    protected Object convert( Object value, Class<?> type ) {
        if( type == Boolean.class ) {
            String s = String.valueOf(value).trim();
            // Only true or false, in any case, are accepted; Boolean.valueOf on its own would turn
            // any other text into false.
            if( !"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s) ) {
                throw new IllegalArgumentException("Not a boolean:" + value);
            }
            return Boolean.valueOf(s);
        }
        if( type == String.class ) {
            return String.valueOf(value);
        }
        Number n;
        if( value instanceof Number ) {
            n = (Number)value;
        } else {
            try {
                // Text is parsed as a double after trimming, so "1e3" and " 7 " both work.
                n = Double.valueOf(String.valueOf(value).trim());
            } catch( NumberFormatException e ) {
                throw new IllegalArgumentException("Not a number:" + value, e);
            }
        }
        if( type == Double.class ) {
            return n.doubleValue();
        } else if( type == Float.class ) {
            return n.floatValue();
        } else if( type == Integer.class ) {
            // Rounded rather than truncated, with halves rounded up: 2.5 becomes 3 and -2.5
            // becomes -2.
            return (int)Math.round(n.doubleValue());
        } else if( type == Long.class ) {
            return Math.round(n.doubleValue());
        }
        // Any other default type, such as Short, ends in the caller's catch, which returns the
        // default.
        throw new IllegalArgumentException("Unsupported setting type:" + type);
    }

    /**
     *  Reads a properties stream, turning the text values into Boolean,
     *  Integer, Float or String values.
     */
    protected static void load( InputStream in, Map<String, Object> target ) throws IOException {
        Properties props = new Properties();
        // Read as UTF-8, where Properties on a byte stream would use ISO-8859-1.
        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        for( String key : props.stringPropertyNames() ) {
            // Values are trimmed before typing, so " 5 " becomes Integer 5.
            target.put(key, parseValue(props.getProperty(key).trim()));
        }
    }

    protected static Object parseValue( String s ) {
        // Booleans are tested first, so "TRUE" becomes Boolean.TRUE rather than a string.
        if( "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) ) {
            return Boolean.valueOf(s);
        }
        if( INTEGER.matcher(s).matches() ) {
            try {
                // Digits too long for an int, such as "99999999999", stay a String rather than
                // becoming a Long.
                return Integer.valueOf(s);
            } catch( NumberFormatException e ) {
                return s;
            }
        }
        if( DECIMAL.matcher(s).matches() ) {
            // Decimals are stored as Float, so "0.1" is kept as the nearest float value.
            return Float.valueOf(s);
        }
        return s;
    }

    /**
     * Synchronized only against other write calls; readers of the live map take no lock.
     */
    protected synchronized void write() {
        Properties props = new Properties();
        for( Map.Entry<String, Object> e : settings.entrySet() ) {
            if( e.getValue() == null ) {
                continue;
            }
            String value = String.valueOf(e.getValue());
            Object def = defaults.get(e.getKey());
            // Both sides go through the same parsing used on load. A String "true" against a
            // Boolean true default is skipped, but a Double 60.0 ("60.0", a Float) against an
            // Integer 60 default is written. Keys without a default are always written.
            if( def != null && Objects.equals(parseValue(value), parseValue(String.valueOf(def))) ) {
                continue;
            }
            props.setProperty(e.getKey(), value);
        }
        // The file is rewritten whole each time, so removed keys and keys equal to their defaults
        // drop out of it, and a later change of default reaches them.
        try( OutputStream out = new FileOutputStream(file) ) {
            props.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "Zenratia startup settings");
            log.info("Saved settings to:" + file.getAbsolutePath());
        } catch( IOException e ) {
            log.error("Error writing settings:" + file, e);
        }
    }
}
