/*
 * Implements both get variants on top of awaitCompletion, getFailure and getResult: wait first,
 * then wrap any recorded failure in ExecutionException, otherwise return the result.
 */
package org.priritec;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractFuture<V> implements AwaitableFuture<V> {
    @Override
    public V get() throws InterruptedException, ExecutionException {
    	awaitCompletion();
    	final Throwable err = getFailure();
    	if( err != null ) {
    		throw new ExecutionException(err);
    	}
    	
    	return getResult();
    }
    
    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    	// A false return from the timed wait becomes TimeoutException, and neither failure nor
    	// result is read in that case.
    	if( !this.awaitCompletion(timeout, unit) ) {
    		throw new TimeoutException();
    	}
    	
    	final Throwable err = getFailure();
    	if( err != null ) {
    		throw new ExecutionException(err);
    	}
    	
    	return getResult();
    }
}
