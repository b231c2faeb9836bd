/*
 * A named ArrayList of strings that adds no behaviour beyond the two list constructors.
 */
package it.solvatia.sharedlibraries.data;

import java.util.ArrayList;
import java.util.Collection;

public class Messages extends ArrayList<String> {
    public Messages(){
        super();
    }

    public Messages(Collection<? extends String> c) {
        super(c);
    }
}
