/* Stand-in for the unserved com.simsilica.mod library: a small working mod loader written from its callers. */
package com.simsilica.mod;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 *  A mod pack read from a *.mod.json file; its script paths are relative
 *  to the folder of that file.  hasChanged() reports when the file or one
 *  of its scripts was modified since it was last read, and reload() reads
 *  and runs the pack again.
 */
public class FileModPack extends ModPack {

    private final File file;
    // Modification times of the descriptor and the scripts when last read
    private Map<File, Long> modified = new HashMap<>();

    protected FileModPack( ModManager manager, File file ) {
        super(manager);
        this.file = file;
    }

    @Override
    protected Reader openDescriptor() throws IOException {
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    @Override
    protected Reader openScript( String path ) throws IOException {
        return Files.newBufferedReader(resolve(path).toPath(), StandardCharsets.UTF_8);
    }

    @Override
    protected String getDefaultName() {
        return file.getName();
    }

    protected File resolve( String path ) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(file.getAbsoluteFile().getParentFile(), path);
    }

    @Override
    protected void load() throws IOException {
        // Recorded first so that a broken file is not read again until it changes
        modified = currentTimes(false);
        super.load();
        modified = currentTimes(true);
    }

    private Map<File, Long> currentTimes( boolean withScripts ) {
        Map<File, Long> result = new HashMap<>();
        result.put(file, file.lastModified());
        if( withScripts ) {
            for( String path : getScripts() ) {
                File f = resolve(path);
                result.put(f, f.lastModified());
            }
        }
        return result;
    }

    /**
     *  Returns true if the pack file or one of its scripts has been
     *  modified, added or removed since the pack was last read.
     */
    public boolean hasChanged() {
        for( Map.Entry<File, Long> e : modified.entrySet() ) {
            if( !Objects.equals(e.getKey().lastModified(), e.getValue()) ) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Stops the pack's scripts, reads the pack file again and, if the
     *  manager is initialized, runs the scripts again.  Errors are logged.
     */
    public void reload() {
        stop();
        try {
            load();
        } catch( IOException | RuntimeException e ) {
            log.error("Error reloading mod:" + file, e);
            return;
        }
        if( isManagerInitialized() ) {
            start(getShell());
        }
    }
}
