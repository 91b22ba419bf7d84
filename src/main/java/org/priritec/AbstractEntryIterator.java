/*
 * Base iterator over a ConcurrentTable's nodes. The constructor calls advance once so nextNode is
 * ready before the first hasNext, and remove passes the last returned key to map.replaceNode with
 * nulls.
 */
package org.priritec;

class AbstractEntryIterator<K, V> extends NodeTraverser<K, V> {
	
	MapNode<K, V> lastReturned;
	final ConcurrentTable<K, V> map;
	
	AbstractEntryIterator(MapNode<K, V>[] tab, int idx, int sz, int mc, ConcurrentTable<K, V> m) {
		super(tab, idx, sz, mc);
		this.map = m;
		
		this.advance();
	}
	
    public final boolean hasNext() {
    	return nextNode != null;
    }
    
    public final boolean hasMoreElements() {
    	return nextNode != null;
    }

    public final void remove() {
    	final MapNode<K, V> p = lastReturned;
    	if( p == null ) throw new IllegalStateException();
    	// Cleared first, so a second remove without a new next throws IllegalStateException.
    	lastReturned = null;
    	
    	map.replaceNode(p.key, null, null);
    }
}
