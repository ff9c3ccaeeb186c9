/*
 * Every listener gets every group's results, so each must compare dsi.groupId with the id it
 * started.
 */
package com.galtero.origin;

/**
 * Results of ParallelDownloader's persistent downloads, on the main thread.
 */
public interface IOnDownloadCompleteListener {
	public void onNoSDCardListener();
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi);
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi);
}
