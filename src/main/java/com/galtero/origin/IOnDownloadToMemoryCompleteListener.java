/*
 * Error results carry null data; each listener receives all groups' results and must filter by
 * dmi.groupId.
 */
package com.galtero.origin;

/**
 * Results of ParallelDownloader's downloads to memory, on the main thread.
 */
public interface IOnDownloadToMemoryCompleteListener {
	public void onDownloadToMemoryErrorListener(ParallelDownloader.DownloadMemoryInfo dmi);
	public void onDownloadToMemoryCompletionListener(ParallelDownloader.DownloadMemoryInfo dmi);
}
