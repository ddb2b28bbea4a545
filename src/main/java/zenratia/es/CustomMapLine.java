package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;

/**
 *  A line that a player drew on the map.  The pattern is an icon
 *  name ("image(x,y)") kept in the string index; its row selects the
 *  line style.  The tile id is the map tile of the line's middle so
 *  that lines can be filtered by visible tiles.
 */
public class CustomMapLine implements EntityComponent, PersistentComponent {

    private Vec3d end1;
    private Vec3d end2;
    private int patternId;
    private long tileId;

    public CustomMapLine() {
    }

    public CustomMapLine( Vec3d end1, Vec3d end2, int patternId, long tileId ) {
        this.end1 = end1;
        this.end2 = end2;
        this.patternId = patternId;
        this.tileId = tileId;
    }

    /**
     *  Creates a line between the two ends with the pattern name's id
     *  from the entity data's string index.  Clients cannot add strings,
     *  so the pattern is one the server already knows.
     */
    public static CustomMapLine create( Vec3d end1, Vec3d end2, String pattern, EntityData ed ) {
        // The false argument keeps the index from growing, so only a pattern name the server
        // already holds gets an id.
        int patternId = ed.getStrings().getStringId(pattern, false);
        // add returns a new vector and only that one is halved in place, so end1 and end2 stay
        // unchanged. For example (0,0,0) and (10,0,4) give (5,0,2).
        Vec3d middle = end1.add(end2).multLocal(0.5);
        // A line crossing several tiles is listed only under the tile of its middle.
        long tileId = TileId.fromWorld(middle).getId();
        return new CustomMapLine(end1, end2, patternId, tileId);
    }

    /**
     *  Matches the lines that lie in the specified map tile.
     */
    public static ComponentFilter<CustomMapLine> filterTileId( long tileId ) {
        // The field is named as a string, so renaming tileId breaks this filter.
        return Filters.fieldEquals(CustomMapLine.class, "tileId", tileId);
    }

    public Vec3d getEnd1() {
        return end1;
    }

    public Vec3d getEnd2() {
        return end2;
    }

    public String getPatternName( EntityData ed ) {
        return ed.getStrings().getString(patternId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[end1=" + end1 + ", end2=" + end2
                + ", patternId=" + patternId + ", tileId=" + tileId + "]";
    }
}
