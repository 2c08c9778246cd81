package com.teltedor.activity;

/**
 * <p>
 * Description:传输进度监听
 * </p>
 */
interface ProgressListener {

	/**
	 * Receives the number of bytes reported while a transfer is in progress.
	 */
	void transferred(long transferredBytes);
}
