package com.hj.en_zcbd.download;

/**
 * Reports progress as the total downloaded so far, not the increment.
 */
public interface DownloadProgressListener {
	/**
	 * 当前下载大小
	 * 
	 * @param size
	 */
	public void onDownloadSize(int size);
}
