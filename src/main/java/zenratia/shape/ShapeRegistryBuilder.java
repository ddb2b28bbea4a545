package zenratia.shape;

import java.io.IOException;

import com.simsilica.es.EntityData;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.MBlockShape;

import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds the shape factory registries that turn shape names into
 *  physical shapes.
 */
public class ShapeRegistryBuilder {

    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);

    private ShapeRegistryBuilder() {
    }

    /**
     *  Returns the client's shape registry.  Plain block shapes
     *  (".blocks" files, found on the classpath or in the file system)
     *  are the registered and the default type.  The shapes are
     *  made from local files only, so the entity data and data session
     *  are not needed for them.
     */
    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, DataSession dataSession ) {
        ShapeFactoryRegistry<MBlockShape> registry = new ShapeFactoryRegistry<MBlockShape>() {};
        BlocksShapeFactory blocks = new BlocksShapeFactory();
        // Any name that no other factory takes falls to the default, so all shapes are loaded as
        // blocks files.
        registry.registerFactory("blocks", blocks);
        registry.setDefaultFactory(blocks);
        return registry;
    }

    /**
     *  Makes a single-part shape from the cell array of a blocks file.
     */
    private static class BlocksShapeFactory implements ShapeFactory<MBlockShape> {

        @Override
        public MBlockShape createShape( String shapeName, double scale, Object context ) {
            CellArray cells;
            try {
                // The shape name is used as the file name, type included.
                cells = BlocksFileFormat.loadCellArray(shapeName);
            } catch( IOException e ) {
                // createShape() declares no checked exceptions, so a read error is wrapped.
                throw new RuntimeException("Error loading block shape:" + shapeName, e);
            }
            // A null cell array means nothing was found under that name. It is reported as a bad
            // argument, not as a read error.
            if( cells == null ) {
                throw new IllegalArgumentException("No block shape found for:" + shapeName);
            }
            if( log.isTraceEnabled() ) {
                log.trace("loaded:" + shapeName + " cells:" + cells);
            }
            // The scale is passed to the part. The cell array is loaded again for each call;
            // ShapeCache can be put in front to reuse shapes.
            return new MBlockShape(new CellArrayPart(shapeName, cells, scale));
        }
    }
}
