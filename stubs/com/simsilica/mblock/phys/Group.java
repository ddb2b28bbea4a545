/* Stand-in for the unserved com.simsilica.mblock library: a small working block engine written from its callers. */
package com.simsilica.mblock.phys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  A part made of other parts.
 */
public class Group extends Part {

    private final List<Part> children = new ArrayList<>();

    public Group( String name ) {
        super(name);
    }

    public void addChild( Part part ) {
        children.add(part);
    }

    public List<Part> getChildren() {
        return Collections.unmodifiableList(children);
    }
}
