/*
 * Iterator that returns a new MapEntry for each node, recording the node as lastReturned for
 * remove before advancing.
 */
package org.priritec;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class EntryIterator<K, V> extends AbstractEntryIterator<K, V> implements Iterator {

    EntryIterator(MapNode<K, V>[] tab, int idx, int sz, int mc, ConcurrentTable<K, V> m) {
        super(tab, idx, 0, mc, m);
    }
    
    @SuppressWarnings("unchecked")
	@Override
	public final Object next() {
        final MapNode<K, V> p = this.nextNode;
        if( p == null ) throw new NoSuchElementException();
        
        // Key and value are read before advance moves nextNode on.
        K k = p.key;
        V v = p.value;
        lastReturned = p;
        this.advance();
        return new MapEntry<K, V>(k, v, this.map);
	}
}
