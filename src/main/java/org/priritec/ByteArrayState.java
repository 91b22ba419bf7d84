/*
 * Holds three byte buffers with a mask, counter and closed and dirty flags, and clone makes a deep
 * copy of the buffers so a clone never shares array contents with its source.
 */
package org.priritec;

public final class ByteArrayState implements Cloneable {
    byte[] bufferA;
    byte[] bufferB;
    byte[] bufferC;
	private  boolean closed = false, dirty = false;

	int mask = 0xFF;

    private long counter = 0L;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        final ByteArrayState clone = (ByteArrayState)super.clone();
        // Object.clone copies fields shallowly, so each non-null buffer is replaced by a fresh
        // array of the same length; null buffers stay null.
        if( clone.bufferA != null ) {
            final byte[] t = new byte[clone.bufferA.length];
            System.arraycopy(clone.bufferA, 0, t, 0, t.length);
            clone.bufferA = t;
        }
        if( clone.bufferB != null ) {
            final byte[] t = new byte[clone.bufferB.length];
            System.arraycopy(clone.bufferB, 0, t, 0, t.length);
            clone.bufferB = t;
        }
        if( clone.bufferC != null ) {
            final byte[] t = new byte[clone.bufferC.length];
            System.arraycopy(clone.bufferC, 0, t, 0, t.length);
            clone.bufferC = t;
        }
        return clone;
    }
}
