package zenratia.shape;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  A parsed icon name: an image, optionally followed by the column
 *  and row of one cell of the image's icon grid in parentheses, for
 *  example "/Interface/line-styles.png(0,7)".  Without the cell part
 *  the icon is the whole image.
 */
public class IconName {

    /**
     * The greedy first group takes everything before the last "(x,y)", so "a(1,2)(3,4)" is image
     * "a(1,2)" at cell 3,4. Spaces around the numbers and a minus sign are allowed.
     */
    private static final Pattern CELL = Pattern.compile("(.*)\\(\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\)\\s*");

    private final String imageName;
    private final Integer x;
    private final Integer y;

    protected IconName( String imageName, Integer x, Integer y ) {
        this.imageName = imageName;
        this.x = x;
        this.y = y;
    }

    public static IconName parse( String iconName ) {
        Matcher m = CELL.matcher(iconName);
        if( m.matches() ) {
            // Digits beyond the int range make valueOf() throw NumberFormatException.
            return new IconName(m.group(1).trim(), Integer.valueOf(m.group(2)), Integer.valueOf(m.group(3)));
        }
        return new IconName(iconName.trim(), null, null);
    }

    public String getImageName() {
        return imageName;
    }

    /**
     *  Returns the cell column or null if the icon is the whole image.
     */
    public Integer getX() {
        return x;
    }

    /**
     *  Returns the cell row or null if the icon is the whole image.
     */
    public Integer getY() {
        return y;
    }

    @Override
    public String toString() {
        // Spaces from the parsed text are dropped: "img( 0 , 7 )" prints as "img(0,7)".
        return x == null ? imageName : imageName + "(" + x + "," + y + ")";
    }
}
