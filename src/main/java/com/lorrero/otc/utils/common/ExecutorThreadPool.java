/*
 * Wraps a fixed-size ExecutorService that runs submitted Runnables on a set number of worker
 * threads and logs each submission.
 */
package com.lorrero.otc.utils.common;

import com.lorrero.otc.common.tool.log.OLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorThreadPool {

	static String TAG = "ExecutorThreadPool";

	ExecutorService executor = null;

	public ExecutorThreadPool(int nb) {
		super();
		OLog.getLogger().debug(TAG, "Create threadPool with " + nb + " threads");
		// The thread count must be positive; otherwise Executors throws IllegalArgumentException.
		executor = Executors.newFixedThreadPool(nb);
	}

	/**
	 * execute the worker
	 * 
	 * @param worker
	 *            runnable procedure to execute
	 */
	public void execute(Runnable worker) {
		OLog.getLogger().info(TAG, "Execute worker");
		executor.execute(worker);
	}

	/**
	 * Terminate the pool
	 */
	public void terminate() {
		// Tasks already queued still run, but execute calls made after this are rejected with
		// RejectedExecutionException.
		executor.shutdown();
	}

}
