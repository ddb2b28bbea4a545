package zenratia.client.ui;

import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;

/**
 *  Shows simple markdown text as a column of labels: paragraphs are
 *  separated by blank lines, lines starting with '#' are headings
 *  (more '#' for smaller ones), lines starting with "- " or "* " are
 *  list items and "**" or "__" emphasis marks are dropped.
 */
public class MarkdownUtil {

    /**
     *  Creates an empty container for populateContainer().
     */
    public static Container createContainer( ElementId elementId ) {
        return new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even),
                             elementId);
    }

    /**
     *  Replaces the container's children with labels for the markdown text,
     *  each wrapped at the specified width.
     */
    public static void populateContainer( Container container, float width, String markdown ) {
        container.clearChildren();
        if( markdown == null ) {
            return;
        }
        ElementId base = container.getElementId();
        List<String> paragraph = new ArrayList<>();
        // "\r\n" is replaced before lone '\r' so that a Windows line break counts as one break,
        // not two, and does not add a blank line that would split a paragraph.
        for( String line : markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n") ) {
            String trimmed = line.trim();
            if( trimmed.isEmpty() ) {
                addParagraph(container, base, width, paragraph);
                continue;
            }
            if( trimmed.startsWith("#") ) {
                // Pending paragraph lines are shown first so the labels keep the order of the
                // text. Headings and list items do the same.
                addParagraph(container, base, width, paragraph);
                int level = 0;
                while( level < trimmed.length() && trimmed.charAt(level) == '#' ) {
                    level++;
                }
                String text = plain(trimmed.substring(level).trim());
                // Levels above 3 share the h3 style. For example, "#### Notes" has level 4 and
                // becomes a "Notes" label with element id base.h3.label.
                Label label = container.addChild(new Label(text, base.child("h" + Math.min(level, 3)).child("label")));
                label.setMaxWidth(width);
                continue;
            }
            if( trimmed.startsWith("- ") || trimmed.startsWith("* ") ) {
                addParagraph(container, base, width, paragraph);
                Label label = container.addChild(new Label("\u2022 " + plain(trimmed.substring(2).trim()),
                                                           base.child("item").child("label")));
                label.setMaxWidth(width);
                continue;
            }
            // The untrimmed line is kept, so indentation inside a paragraph is shown.
            paragraph.add(plain(line));
        }
        // Shows the last paragraph when the text does not end with a blank line.
        addParagraph(container, base, width, paragraph);
    }

    private static void addParagraph( Container container, ElementId base, float width, List<String> lines ) {
        if( lines.isEmpty() ) {
            return;
        }
        Label label = container.addChild(new Label(String.join("\n", lines), base.child("label")));
        label.setMaxWidth(width);
        // Clearing here keeps each line from being shown in a later paragraph as well.
        lines.clear();
    }

    private static String plain( String text ) {
        return text.replace("**", "").replace("__", "");
    }
}
