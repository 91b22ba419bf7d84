/*
 * Iterator over exactly one SingleItem: next returns it once, after which hasNext is false and
 * next throws; remove always throws.
 */
package org.priritec;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class SingleUseIterator implements Iterator {
	
	private SingleItem element;
	private boolean consumed;
	
	private SingleUseIterator(SingleItem elem) {
		this.element = elem;
	}
	
	/**
	 * The only non-private constructor; its byte argument is ignored.
	 */
	SingleUseIterator(SingleItem elem, byte unused) {
		this(elem);
	}
	
    public final Object next() {
    	if( !this.hasNext() ) throw new NoSuchElementException();
    	
    	this.consumed = true;
    	return this.element;
    }
	
	public final boolean hasNext() {
		return !this.consumed;
	}
	
	public final void remove() {
		throw new UnsupportedOperationException("read-only");
	}
}
