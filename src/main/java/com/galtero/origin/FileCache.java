/*
 * Keeps one downloaded file per URL in a single folder, named by a name-based UUID of the URL's
 * bytes, so a URL always maps to the same file. store writes it, checkFile reports it only while
 * it exists, and drop deletes it.
 */
package com.galtero.origin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Persistently downloaded files, one per URL, in the cache folder.
 */
public class FileCache {

	public static class CachedFileInfo {
		private String mFileName;

		CachedFileInfo(String fileName) {
			mFileName = fileName;
		}

		public String getFileName() {
			return mFileName;
		}
	}

	private File mDir;

	public FileCache(File dir) {
		mDir = dir;
	}

	/**
	 * @return the cached file of the url, or null when it is not cached
	 */
	public CachedFileInfo checkFile(String url) {
		File file = fileFor(url);
		return file.exists() ? new CachedFileInfo(file.getPath()) : null;
	}

	public void drop(CachedFileInfo cfi) {
		new File(cfi.getFileName()).delete();
	}

	String store(String url, byte[] data) throws IOException {
		// Creates the folder on first use, so FileOutputStream has a folder to write into.
		mDir.mkdirs();
		File file = fileFor(url);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getPath();
	}

	private File fileFor(String url) {
		// Equal URLs give equal UUIDs, so a second store of the same URL overwrites the earlier
		// file.
		return new File(mDir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
	}
}
