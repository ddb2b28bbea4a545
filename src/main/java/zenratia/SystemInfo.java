package zenratia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.jme3.renderer.Renderer;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;
import com.jme3.system.JmeVersion;

import org.lwjgl.opengl.GL11;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Information about the system the game runs on: the build, the
 *  operating system, Java, the jME context and OpenGL driver and the
 *  startup settings.  It is collected once at startup and can be
 *  written to a plain text file for bug reports.
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Each initialize() call replaces this. getInstance() only fills it with a context-free
     * instance while it is still unset.
     */
    private static volatile SystemInfo instance;

    private final String buildDate;
    /**
     * Insertion order is kept, so the file lists the entries in the order they are collected
     * below.
     */
    private final Map<String, Object> info = new LinkedHashMap<>();
    /**
     * Sorted by name, so the settings section of the file is in alphabetical order.
     */
    private final Map<String, Object> settings = new TreeMap<>();

    protected SystemInfo( JmeContext context, Map<String, Object> startupSettings ) {
        this.buildDate = findBuildDate();

        info.put("Build date", buildDate);
        info.put("OS", System.getProperty("os.name") + " " + System.getProperty("os.version")
                       + " (" + System.getProperty("os.arch") + ")");
        info.put("Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        info.put("Java VM", System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
        info.put("Processors", Runtime.getRuntime().availableProcessors());
        // Whole megabytes, rounded down: a 4294967296 byte limit gives 4096.
        info.put("Max memory (MB)", Runtime.getRuntime().maxMemory() / (1024 * 1024));
        info.put("jME", JmeVersion.FULL_NAME);

        // A null context, as from getInstance(), leaves out the context, renderer and OpenGL
        // entries.
        if( context != null ) {
            collectContextInfo(context);
        }
        if( startupSettings != null ) {
            settings.putAll(startupSettings);
        }
    }

    /**
     *  Collects the system information from the specified jME context
     *  and startup settings.  When called on the render thread of a
     *  display context, the OpenGL driver strings are included too.
     */
    public static SystemInfo initialize( JmeContext context, Map<String, Object> startupSettings ) {
        instance = new SystemInfo(context, startupSettings);
        log.info("System info:" + instance.info);
        return instance;
    }

    /**
     *  Returns the system information collected by initialize() or,
     *  if it was never called, the information that needs no context.
     */
    public static SystemInfo getInstance() {
        if( instance == null ) {
            instance = new SystemInfo(null, null);
        }
        return instance;
    }

    /**
     *  Returns the date the game code was built, as yyyy-MM-dd.
     */
    public String getBuildDate() {
        return buildDate;
    }

    /**
     *  Writes the system information as "name: value" lines.
     */
    public SystemInfo write( File file ) {
        // FileWriter replaces any existing file. Write errors are only logged, and this is
        // returned either way so calls can be chained.
        try( PrintWriter out = new PrintWriter(new FileWriter(file)) ) {
            out.println("# Zenratia system info, " + new Date());
            for( Map.Entry<String, Object> e : info.entrySet() ) {
                out.println(e.getKey() + ": " + e.getValue());
            }
            out.println();
            out.println("# Startup settings");
            for( Map.Entry<String, Object> e : settings.entrySet() ) {
                out.println(e.getKey() + ": " + e.getValue());
            }
        } catch( IOException e ) {
            log.error("Error writing system info to:" + file, e);
        }
        return this;
    }

    protected void collectContextInfo( JmeContext context ) {
        info.put("Context type", context.getType());
        AppSettings appSettings = context.getSettings();
        if( appSettings != null ) {
            info.put("Renderer setting", appSettings.getRenderer());
            info.put("Resolution", appSettings.getWidth() + "x" + appSettings.getHeight()
                                   + " " + appSettings.getBitsPerPixel() + " bpp"
                                   + (appSettings.isFullscreen() ? " fullscreen" : " windowed"));
            info.put("Samples", appSettings.getSamples());
            info.put("VSync", appSettings.isVSync());
        }
        Renderer renderer = context.getRenderer();
        if( renderer == null ) {
            return;
        }
        info.put("Renderer", renderer.getClass().getName());
        // A headless context has no OpenGL context to read driver strings from.
        if( context.getType() != JmeContext.Type.Headless ) {
            try {
                info.put("GL vendor", GL11.glGetString(GL11.GL_VENDOR));
                info.put("GL renderer", GL11.glGetString(GL11.GL_RENDERER));
                info.put("GL version", GL11.glGetString(GL11.GL_VERSION));
            } catch( RuntimeException | LinkageError e ) {
                // No current OpenGL context on this thread or no LWJGL 3 backend
                log.warn("Unable to read the OpenGL driver strings", e);
            }
        }
        info.put("Caps", renderer.getCaps());
        info.put("Limits", renderer.getLimits());
    }

    /**
     *  The build date is the time the compiled code was made: the
     *  modification time of this class's class file or jar entry.
     */
    protected static String findBuildDate() {
        // Stays 0 when the class resource can't be found, which leads to "unknown" below.
        long time = 0;
        URL url = SystemInfo.class.getResource(SystemInfo.class.getSimpleName() + ".class");
        if( url != null ) {
            try {
                URLConnection conn = url.openConnection();
                time = conn.getLastModified();
                // The connection is opened only to read its modification time, so the stream is
                // closed right away.
                conn.getInputStream().close();
            } catch( IOException e ) {
                log.warn("Unable to read the build time from:" + url, e);
            }
        }
        // URLConnection reports 0 when the modification time is not known.
        if( time <= 0 ) {
            return "unknown";
        }
        // Formatted in the default time zone, so the same build time can give a different day on
        // another machine.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}
