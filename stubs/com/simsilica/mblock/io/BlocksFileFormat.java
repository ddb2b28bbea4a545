/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;

import com.simsilica.mblock.CellArray;

/**
 *  Reads ".blocks" files: plain text, the three sizes "sx sy sz"
 *  followed by sx * sy * sz cell values in x, then z, then y order
 *  (x changes fastest).  Values are separated by white space; text
 *  after a '#' is a comment.
 */
public class BlocksFileFormat {

    /**
     *  Loads the named file as a classpath resource, or failing that
     *  from the file system.  Returns null when there is no such file.
     */
    public static CellArray loadCellArray( String name ) throws IOException {
        InputStream in = open(name);
        if( in == null ) {
            return null;
        }
        try( Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8) ) {
            StreamTokenizer st = new StreamTokenizer(reader);
            st.resetSyntax();
            st.wordChars('0', '9');
            st.wordChars('-', '-');
            st.whitespaceChars(0, ' ');
            st.commentChar('#');
            int sx = next(st, name);
            int sy = next(st, name);
            int sz = next(st, name);
            if( sx <= 0 || sy <= 0 || sz <= 0 ) {
                throw new IOException("Bad size:" + sx + ", " + sy + ", " + sz + " in:" + name);
            }
            CellArray result = new CellArray(sx, sy, sz);
            for( int y = 0; y < sy; y++ ) {
                for( int z = 0; z < sz; z++ ) {
                    for( int x = 0; x < sx; x++ ) {
                        result.setCell(x, y, z, next(st, name));
                    }
                }
            }
            return result;
        }
    }

    private static InputStream open( String name ) throws IOException {
        String resource = name.startsWith("/") ? name.substring(1) : name;
        InputStream in = BlocksFileFormat.class.getClassLoader().getResourceAsStream(resource);
        if( in != null ) {
            return in;
        }
        File file = new File(name);
        if( file.isFile() ) {
            return new FileInputStream(file);
        }
        return null;
    }

    private static int next( StreamTokenizer st, String name ) throws IOException {
        if( st.nextToken() != StreamTokenizer.TT_WORD ) {
            throw new IOException("Unexpected end of data in:" + name + " at line:" + st.lineno());
        }
        try {
            return Integer.parseInt(st.sval);
        } catch( NumberFormatException e ) {
            throw new IOException("Bad value:" + st.sval + " in:" + name + " at line:" + st.lineno(), e);
        }
    }
}
