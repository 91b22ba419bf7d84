/*
 * Holds a character prefix tree built from inserted strings and answers two queries on it. The
 * first is the longest input prefix that follows a path from the root. The second is whether a
 * string exactly matches an inserted string rather than only leading into a longer one. The root
 * node carries no character.
 */
package com.cyrero.common.numbering;

public class AlcCharsTree {

    protected AlcCharsTreeElement root;

    public AlcCharsTree () {
        root = new AlcCharsTreeElement (null);
    }

    public boolean insert (String str) throws IllegalArgumentException {
        if (str == null) {
            throw new IllegalArgumentException ();
        }

        root.insert (str);
        return true;
    }

    /**
     * @param streetPrefix a string of characters. It is not checked to be alphanumeric.
     * @return the longest prefix or an empty string.
     */
    public String isPresent (String streetPrefix) {
    	return isPresent (streetPrefix, root);
    }

    /**
     * Walks one node per character and stops at the first character with no child, so with "495"
     * stored, "4957" yields "495" whether or not the nodes passed end a stored string.
     */
    public String isPresent (String streetPrefix, AlcCharsTreeElement currentNode) {
        String returnStr = "";

        if (streetPrefix.length () != 0) {

            AlcCharsTreeElement nextElement = currentNode.get (streetPrefix.charAt (0));

            if (nextElement != null) {
                returnStr =
                    streetPrefix.substring(0, 1) +
                    isPresent (streetPrefix.substring (1), nextElement);
            }
        }

        return returnStr;
    }
    

    public boolean isAreaCode (String _areaCode) {
    	// compareTo gives 0 only when the whole string is a path, so the walk below meets no null
    	// node and the end mark decides; with only "495" inserted, "49" gives false.
    	int len_before_add = isPresent ( _areaCode ).compareTo ( _areaCode ) ;
    	boolean areaCode = false ;
    	if ( len_before_add == 0 ) {
    		AlcCharsTreeElement nextElement = root ;
    	    for (int i=0; i<_areaCode.length(); i++)
                  nextElement = nextElement.get (_areaCode.charAt(i));
    	    areaCode = nextElement.isAreaCode ();
    	}
    	return areaCode;
    }

    @Override
    public String toString () {
        return root.toString ();
    }

}
