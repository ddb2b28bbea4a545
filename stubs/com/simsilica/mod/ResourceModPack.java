/* Stand-in for the unserved com.simsilica.mod library: a small working mod loader written from its callers. */
package com.simsilica.mod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 *  A mod pack read from a classpath resource; its script paths are
 *  resources relative to the descriptor's folder, or absolute when they
 *  start with '/'.
 */
class ResourceModPack extends ModPack {

    private final String resource;

    public ResourceModPack( ModManager manager, String resource ) {
        super(manager);
        this.resource = resource.startsWith("/") ? resource : "/" + resource;
    }

    @Override
    protected Reader openDescriptor() throws IOException {
        return open(resource);
    }

    @Override
    protected Reader openScript( String path ) throws IOException {
        if( path.startsWith("/") ) {
            return open(path);
        }
        return open(resource.substring(0, resource.lastIndexOf('/') + 1) + path);
    }

    @Override
    protected String getDefaultName() {
        return resource;
    }

    private static Reader open( String path ) throws IOException {
        InputStream in = ResourceModPack.class.getResourceAsStream(path);
        if( in == null ) {
            throw new IOException("Resource not found:" + path);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }
}
