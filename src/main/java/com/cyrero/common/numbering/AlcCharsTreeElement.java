/*
 * Node of the character prefix tree: it keeps one character, its children keyed by character in a
 * Hashtable, and a mark telling whether an inserted string ends here. Strings enter through
 * insert(String), which builds a separate chain of nodes and merges it into this node through
 * insert(AlcCharsTreeElement), so strings with a common start share nodes.
 */
package com.cyrero.common.numbering;

import java.util.Enumeration;
import java.util.Hashtable;

public class AlcCharsTreeElement {

    private Character character;
    private Hashtable children;

    /* Marks the node where an inserted string ends */
    private boolean areaCode = false;

    AlcCharsTreeElement (Character elem) {
        character = elem;
        children = new Hashtable ();
    }

    /**
     * Merges a node chain under this node. A new character is added as it is. An existing
     * character keeps its node, takes the end mark if the incoming node has it, and merges each
     * incoming child one level down.
     */
    public void insert (AlcCharsTreeElement elem) {

        AlcCharsTreeElement existingElement = (AlcCharsTreeElement) children.get (elem.getCharacter ());

        if (existingElement == null) {
            children.put (elem.getCharacter (), elem);
        } else {
            if (elem.isAreaCode ()) {
                existingElement.setAreaCode (true);
            }
            // insert each child, recursively so that each goes
            // deep into the tree
            for (Enumeration e = elem.getElements (); e.hasMoreElements () ; ) {
                existingElement.insert ((AlcCharsTreeElement) e.nextElement ());
            }
        }
    }

    public void insert (String str) {

        AlcCharsTreeElement leaf = null;

        if (str != null) {
            int len = str.length ();
    
            if (len != 0) {
                len--;
                AlcCharsTreeElement nextElem = null;
    
                // Builds the chain from the last character backward, so only the last node gets
                // the end mark and each earlier node holds the next one; "495" gives 4 -> 9 -> 5
                // (marked), whose head is merged into this node. Null or empty strings change
                // nothing.
                while (len >= 0) {
                    leaf = new AlcCharsTreeElement (new Character (str.charAt (len)));
                    if (nextElem != null) {
                    	leaf.insert (nextElem);
                    } else {
                    	leaf.setAreaCode(true);
                    }
                    nextElem = leaf;
                    len--;
                }
    
                insert (leaf);
            }
        }
    }

    @Override
    public String toString () {
        return toString (0);
    }

    public String toString (int level) {

        int i = 0;
        String prefix = "";
        String str = "";

        while (i < level) {
            prefix += " ";
            i++;
        }

        if (character == null) {
            str = "Root : ";
        } else {
            str = character.toString ();
            if (isAreaCode ())
            	str += " (true)";       	
        }

        Enumeration en = children.elements ();

        if (en != null) {
            int newLevel = level + 1;

            // process each remaining element
            while (en.hasMoreElements ()) {
                str += "\n" + prefix + ((AlcCharsTreeElement) en.nextElement ()).toString (newLevel);
            }
        }

        return str;
    }

    public Character getCharacter () {
        return character;
    }

    public Enumeration getElements () {
        return children.elements ();
    }

    public AlcCharsTreeElement get (char c) {
        return (AlcCharsTreeElement) children.get (new Character (c));
    }
    
	public boolean isAreaCode () {
		return areaCode;
	}
	
	private void setAreaCode (boolean _areaCode) {
		this.areaCode = _areaCode;
	}      

}
