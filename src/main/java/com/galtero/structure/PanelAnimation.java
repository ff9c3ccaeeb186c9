/*
 * Stores a panel animation's video ids, four screen rectangles and a screenshot gallery, and
 * round-trips them through compact JSON kept in the "jspresentation" column of the "panim" table,
 * keyed by link_id. getResources reads the row, builds the object through the JSON constructor,
 * then decodes each gallery entry's screenshot and thumbnail from the file cache. updateResources
 * serializes with asJSON and replaces the row, while deleteResources parses the row to find the
 * cached gallery files, deletes them, drops their cache entries and then removes the row. Video
 * and playlist objects from the player library are set at runtime only and are never written to
 * JSON.
 */
package com.galtero.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;
import com.galtero.GalteRoApplication;
import com.galtero.origin.FileCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelAnimation {
	
	/**
	 * Short JSON keys shared by asJSON and the JSON constructor; renaming one makes rows already
	 * stored under the old key read back without that field.
	 */
	private static final String JSON_VIDEOID = "vid";
	private static final String JSON_PLAYLISTID = "pid";
	private static final String JSON_INLINEID = "iid";
	private static final String JSON_SCREENCOORDS = "sc";
	private static final String JSON_MOVIECOORDS = "mc";
	private static final String JSON_PURCHASECOORDS = "pc";
	private static final String JSON_GALLERY = "g";
	private static final String JSON_INLINECOORDS= "ic";
	
	/**
	 * Corner keys of a rectangle object, written by putRect and read by getRect as left, top,
	 * right, bottom.
	 */
	private static final String JSON_X1 = "x1";
	private static final String JSON_Y1 = "y1";
	private static final String JSON_X2 = "x2";
	private static final String JSON_Y2 = "y2";

	private static final String TAG = "PanelAnimation";
	
	private String mBrightCoveVideoId;
	private String mBrightCovePlaylistId;
	private String mBrightCoveInlineVideoId;
	
	/**
	 * Held exactly as stored; nothing in this class scales, orders or validates them.
	 */
	private Rect mRawScreenCoords;
	private Rect mRawMovieCoords;
	private Rect mRawPurchaseCoords;
	private Rect mInlineCoords;
	
	/**
	 * Null until JSON supplies a nonempty "g" array or a gallery method creates it;
	 * getScreenshotGallerySize counts null as zero.
	 */
	private Vector<ScreenshotGalleryImage> mScreenshotGallery;
 	/**
 	 * Runtime-only player objects, absent from asJSON output.
 	 */
 	private Video mSingleVideo;
 	private Playlist mVideoList;
 	/**
 	 * Rebuilt from the playlist by setPanelAnimationVideoPlaylist, one entry per video in playlist
 	 * order.
 	 */
 	private Vector<VideoGalleryImage> mVideoGallery;
 
	/**
	 * Substructure keeping master gallery screenshots URLs and captions.
	 * 
	 * Class is public as it provides wrappers for returning union of Bitmaps
	 * and the caption (by public setter/getter funcs).
	 *
	 */
	public class ScreenshotGalleryImage {
		
		private static final String JSON_FILENAME = "f";
		private static final String JSON_THUMB = "t";
		private static final String JSON_CAPTION = "c";
		
		// filecache URLs of image content 
		private String mFilenameURL;
		private String mCaption;
		private String mThumbURL;
		// fields filled after verification
		private Bitmap mScreenshot;
		private Bitmap mThumb;
		/**
		 * Set true only by verifyAndLoadBitmaps, and only when both bitmaps decoded.
		 */
		private boolean mIsImageValid;
		
		public ScreenshotGalleryImage() {
			mIsImageValid = false;
		}
		
		/**
		 * Each key is optional; an absent one leaves its URL or caption null.
		 */
		public ScreenshotGalleryImage(JSONObject js) throws JSONException {
			
			if (js.has(JSON_FILENAME))
				mFilenameURL = js.getString(JSON_FILENAME);
			if (js.has(JSON_THUMB))
				mThumbURL = js.getString(JSON_THUMB);
			if (js.has(JSON_CAPTION))
				mCaption = js.getString(JSON_CAPTION);
			
		}
		
		public void setFilenameURL(String fnUrl) {
			mFilenameURL = fnUrl;
		}
		public void setThumbURL(String thumbUrl) {
			mThumbURL = thumbUrl;
		}
		
		public String getFilenameURL() {
			return mFilenameURL;
		}
		public String getThumbURL() {
			return mThumbURL;
		}
		
		public boolean isImageValid() {
			return mIsImageValid;
		}
		
		public String getCaption() {
			return mCaption;
		}
		public void setCaption(String caption) {
			mCaption = caption;
		}
		
		public Bitmap getFilenameBitmap() {
			return mScreenshot;
		}
		public Bitmap getThumbBitmap() {
			return mThumb;
		}
		
		/** Decodes bitmap from filecache directly.
		 * 
		 * Note: Unlike file.decodeStream this allows bitmap purging.
		 * 
		 * Note: purging *needs* to be handled explicitly by the client of this method
		 * if source file was deleted.
		 * 
		 * @param url Corresponding filecache url
		 * @return decoded bitmap or null if the url is malformed, not cached or not decodable
		 */
		private Bitmap decodeBitmapFromFilecache(String url) {
			// Null is returned at each early exit: a malformed URL, a URL the file cache does not
			// report, or an I/O failure while opening or reading the file.
			Bitmap ret = null;
			
			FileCache fc = GalteRoApplication.getInstance().getFileCacheInstance();
			BitmapFactory.Options bitmapDecodeOpts = new BitmapFactory.Options();
			RandomAccessFile rFile = null;
			try {
				// validates the url only
				new URL(url);
			} catch (MalformedURLException e) {
				return ret;
			}
			FileCache.CachedFileInfo cfi = fc.checkFile(url);
			if (cfi == null) {
				return ret;
			}
			bitmapDecodeOpts.inMutable  = false;  // decode only, don't edit
			bitmapDecodeOpts.inInputShareable = true;
			bitmapDecodeOpts.inPurgeable = true;
			try {
				rFile = new RandomAccessFile(cfi.getFileName(), "r");
				// The descriptor comes from a read-only RandomAccessFile, which the finally block
				// closes whether or not decoding succeeded.
				ret = BitmapFactory.decodeFileDescriptor(rFile.getFD(), null, bitmapDecodeOpts);
			} catch (IOException e) {
				ret = null;
			} finally {
				if (rFile != null) {
					try {
						rFile.close();
					} catch (IOException e) {
						// IOException purged silently
					}
				}
			}
			return ret;
		}
		
		/**
		 * The screenshot is decoded first and the thumbnail only if it succeeded; a failed
		 * thumbnail also drops the screenshot, so afterwards either both bitmaps are set and the
		 * flag is true, or both are null and it is false.
		 */
		public void verifyAndLoadBitmaps() {
			// clear validity flag
			mIsImageValid = false;
			mScreenshot = null;
			mThumb = null;
			mScreenshot = decodeBitmapFromFilecache(mFilenameURL);
			if (mScreenshot != null) {
				mThumb = decodeBitmapFromFilecache(mThumbURL);
				if (mThumb == null)
					mScreenshot = null;
				else
					mIsImageValid = true;	
			}
		}
		
		/**
		 * putOpt skips null fields, so an image without a caption writes only "f" and "t", and the
		 * constructor then leaves the caption null again.
		 */
		public JSONObject asJSON() throws JSONException {
			JSONObject ret = new JSONObject();
			
			ret.putOpt(JSON_FILENAME, mFilenameURL);
			ret.putOpt(JSON_THUMB, mThumbURL);
			ret.putOpt(JSON_CAPTION, mCaption);
			
			return ret;
		}
	}
	
	public PanelAnimation() {
	}
	/** Fills all data in JSON deserialization
	 * 
	 * @param js valid deserialized JSON object (typically from SQL DB)
	 * @throws JSONException
	 */
	public PanelAnimation(JSONObject js) throws JSONException {

		// Every key is optional and leaves its field null when absent, but a present rectangle
		// must carry all four corner keys or getRect throws and construction fails.
		if (js.has(JSON_VIDEOID)) 
			mBrightCoveVideoId = js.getString(JSON_VIDEOID);
		if (js.has(JSON_PLAYLISTID)) 
			mBrightCovePlaylistId = js.getString(JSON_PLAYLISTID);
		if (js.has(JSON_INLINEID))
			mBrightCoveInlineVideoId = js.getString(JSON_INLINEID);
			
		if (js.has(JSON_SCREENCOORDS))
			mRawScreenCoords = getRect(js.getJSONObject(JSON_SCREENCOORDS));

		if (js.has(JSON_MOVIECOORDS))
			mRawMovieCoords = getRect(js.getJSONObject(JSON_MOVIECOORDS));

		if (js.has(JSON_PURCHASECOORDS))
			mRawPurchaseCoords = getRect(js.getJSONObject(JSON_PURCHASECOORDS));

		if (js.has(JSON_INLINECOORDS))
			mInlineCoords = getRect(js.getJSONObject(JSON_INLINECOORDS));
		
		// An empty "g" array leaves the gallery null, matching asJSON, which writes no "g" for an
		// empty gallery.
		if (js.has(JSON_GALLERY)) {
			JSONArray gallery = js.getJSONArray(JSON_GALLERY);

			if (gallery != null) {
				int s = gallery.length();
				if (s > 0 ) {
					mScreenshotGallery = new Vector<PanelAnimation.ScreenshotGalleryImage>();
					for (int i=0;i<s;i++)
						mScreenshotGallery.add(new ScreenshotGalleryImage(gallery.getJSONObject(i)));
				}
			}
		}
		
	}
	
	/**
	 * Null ids are skipped by putOpt and rectangles go through putRect, so the output holds only
	 * set fields and feeds back into the JSON constructor unchanged.
	 */
	public JSONObject asJSON() throws JSONException {
		
		JSONObject ret = new JSONObject();
		
		ret.putOpt(JSON_VIDEOID, mBrightCoveVideoId);
		ret.putOpt(JSON_PLAYLISTID, mBrightCovePlaylistId);
		ret.putOpt(JSON_INLINEID, mBrightCoveInlineVideoId);
		
		putRect(ret, JSON_SCREENCOORDS, mRawScreenCoords);
		putRect(ret, JSON_MOVIECOORDS, mRawMovieCoords);
		putRect(ret, JSON_PURCHASECOORDS, mRawPurchaseCoords);
		putRect(ret, JSON_INLINECOORDS, mInlineCoords);
		
		if (mScreenshotGallery != null) {
			int s =mScreenshotGallery.size();
			if (s > 0) {
				JSONArray gallery = new JSONArray();
				for (int i=0;i<s;i++)
					gallery.put(mScreenshotGallery.elementAt(i).asJSON());
				ret.put(JSON_GALLERY, gallery);
			}
		}
		
		return ret;
	}
	
	/**
	 * A null or empty Rect is put as null, which removes the key in Android's JSONObject, so the
	 * constructor reads that field back as null. Example: Rect(10, 10, 10, 50) has zero width,
	 * isEmpty is true, and it returns as null rather than as the rectangle.
	 */
	private void putRect(JSONObject obj, String key, Rect rect) throws JSONException {
		if (rect == null || rect.isEmpty()) {
			obj.put(key, null);
		} else {
			JSONObject rectObj = new JSONObject();
			rectObj.put(JSON_X1, rect.left);
			rectObj.put(JSON_Y1, rect.top);
			rectObj.put(JSON_X2, rect.right);
			rectObj.put(JSON_Y2, rect.bottom);
			obj.put(key, rectObj);
		}
	}
	
	/**
	 * getInt throws if any corner is missing; values are taken as given, so x1 greater than x2 is
	 * kept.
	 */
	private Rect getRect(JSONObject rectObj) throws JSONException {
		Rect ret = new Rect();
		
		ret.left = rectObj.getInt(JSON_X1);
		ret.top = rectObj.getInt(JSON_Y1);
		ret.right = rectObj.getInt(JSON_X2);
		ret.bottom = rectObj.getInt(JSON_Y2);
		
		return ret;
	}
	
	public String getBrightCoveVideoId() {
		return mBrightCoveVideoId;
	}

	public void setBrightCoveVideoId(String mBrightCoveVideoId) {
		this.mBrightCoveVideoId = mBrightCoveVideoId;
	}

	public String getBrightCovePlaylistId() {
		return mBrightCovePlaylistId;
	}

	public void setBrightCovePlaylistId(String mBrightCovePlaylistId) {
		this.mBrightCovePlaylistId = mBrightCovePlaylistId;
	}
	
	public String getBrightCoveInlineVideoId() {
		return mBrightCoveInlineVideoId;
	}
	
	public void setBrightCoveInlineVideoId(String mBrightCoveInlineVideoId) {
		this.mBrightCoveInlineVideoId = mBrightCoveInlineVideoId;
	}

	public Rect getRawScreenCoords() {
		return mRawScreenCoords;
	}
	
	public void setRawScreenCoords(Rect mRawScreenCoords) {
		this.mRawScreenCoords = mRawScreenCoords;
	}
	
	public Rect getRawMovieCoords() {
		return mRawMovieCoords;
	}
	
	public void setRawMovieCoords(Rect mRawMovieCoords) {
		this.mRawMovieCoords = mRawMovieCoords;
	}
	
	public Rect getRawPurchaseCoords() {
		return mRawPurchaseCoords;
	}
	
	public void setRawPurchaseCoords(Rect mRawPurchaseCoords) {
		this.mRawPurchaseCoords = mRawPurchaseCoords;
	}
	
	public Rect getRawInlineVideoCoords() {
		return mInlineCoords;
	}
	
	public void setInlineVideoCoords(Rect inlineCoords) {
		this.mInlineCoords = inlineCoords;
	}
	
	/**
	 * Zero both for a gallery never created and for an empty one.
	 */
	public int getScreenshotGallerySize() {
		return mScreenshotGallery!=null?mScreenshotGallery.size():0;
	}
	
	/**
	 * Callers must keep i below getScreenshotGallerySize; the loops in this class do.
	 */
	public ScreenshotGalleryImage getScreenshotGalleryElement(int i) {
		return mScreenshotGallery.elementAt(i);
	}
	
	/**
	 * Leaves a non-null empty gallery; asJSON still writes no "g" for it.
	 */
	public void clearScreenshotGallery() {
		if (mScreenshotGallery != null)
			mScreenshotGallery.clear();
		else
			mScreenshotGallery = new Vector<ScreenshotGalleryImage>();
	}
	
	public void addScreenshotImage(ScreenshotGalleryImage img) {
		if (mScreenshotGallery == null) {
			mScreenshotGallery = new Vector<ScreenshotGalleryImage>();
		}
		mScreenshotGallery.add(img);
	}
	
	/** Scans PanelAnimation structure and generates FileCache URLs of all
	 * gallery resources (screenshots and thumbnails).
	 * 
	 * @return list of unique URLs or null if the gallery is empty
	 */
	public List<String> generateResourceURList() {
		// Stays null, not an empty list, when there are no gallery entries.
		List<String> result = null;

		if (mScreenshotGallery != null && mScreenshotGallery.size() != 0) {
			result = new ArrayList<String>();
			for (int i = 0; i < mScreenshotGallery.size(); i++) {
				ScreenshotGalleryImage el = mScreenshotGallery.elementAt(i);
				String thumb = el.getThumbURL();
				String image = el.getFilenameURL();

				// contains keeps each URL once, thumb before image per entry. Example: thumbs t, t
				// and images a, b give [t, a, b]; a missing URL is added once as null.
				if (!result.contains(thumb))
					result.add(thumb);
				if (!result.contains(image))
					result.add(image);
			}
		}
		
		return result;
	}
	
	/**
	 * Built only by setPanelAnimationVideoPlaylist, which assigns mThumbURL directly as there is
	 * no setter; the bitmap is left for callers to set.
	 */
	public class VideoGalleryImage {
		private Video mVideo;
		private String mThumbURL;
		private Bitmap mThumb;

		public void setVideo(Video video) {
			mVideo = video;
		}

		public void setThumb(Bitmap thumb) {
			mThumb = thumb;
		}

		public Video getVideo() {
			return mVideo;
		}

		public String getThumbURL() {
			return mThumbURL;
		}

		public Bitmap getThumb() {
			return mThumb;
		}
	}
	
	// BrightCove main video
	public void setPanelAnimationInlineVideo(Video singleVideo) {
		mSingleVideo = singleVideo;
	}
	
	public Video getPanelAnimationInlineVideo() {
		return mSingleVideo;		
	}

	
	// BrightCove playlist
	public void setPanelAnimationVideoPlaylist(Playlist playlist) {
		// The gallery is created or emptied even for a null playlist, so afterwards it is an empty
		// list, never null.
		mVideoList = playlist;
		if (mVideoGallery == null)
			mVideoGallery = new Vector<VideoGalleryImage>();
		else 
			mVideoGallery.clear();
		
		if (mVideoList != null) {
			List<Video> vl = playlist.getVideos();
			int s = vl.size();
			for (int i = 0; i < s; i++) {
				VideoGalleryImage nextGalleryElement = new VideoGalleryImage(); 
				nextGalleryElement.setVideo(vl.get(i)); 
				// The "stillImageUri" property is read from the video's property map and cast to
				// URI.
				URI stillURI = (URI)nextGalleryElement.getVideo().getProperties().get("stillImageUri");
				nextGalleryElement.mThumbURL = stillURI == null ? null : stillURI.toString();
				// Thumbnails start out unloaded. Only the URL taken from the still image property
				// is filled here, null for a video without one.
				nextGalleryElement.setThumb(null);

				mVideoGallery.add(nextGalleryElement);
			}
		}
	}

	public Playlist getPanelAnimationVideoPlaylist() {
		return mVideoList;
	}
 
	
	public List<VideoGalleryImage> getPanelAnimationVideoGallery() {
		return mVideoGallery;
	}
	
	/** Retrieves resources and structure for panel animation
	 * 
	 * Requires FileCache to fetch/decode screenshot resources from device FS.
	 * 
	 * Note: could take up significant time as content is scanned, fetched and decoded.
	 * 
	 * @param linkId
	 * @param failOnInvalidScreenshots return null if any screenshot or thumbnail cannot be loaded
	 * @return - returns null on failure
	 */
	static public PanelAnimation getResources(int linkId, boolean failOnInvalidScreenshots) {
		// Steps run in order: query the row, parse it, then decode every gallery bitmap; any step
		// can turn the result into null.
		PanelAnimation result = null;
		GalteRoApplication app = GalteRoApplication.getInstance();
		SQLiteDatabase db = app.getDatabaseHelper().getReadableDB();
		Cursor cr = null;
		
		try {
			// Only the first matching row is read; moveToFirst positions the cursor and getCount
			// guards the no-row case before getString.
			cr = db.query("panim", new String[]{"jspresentation"}, "link_id=" + linkId, null, null, null, null);
			cr.moveToFirst();
			if (cr.getCount() > 0) {
				String jsonStr = cr.getString(0);
				
				JSONObject jso = null;
				try {
					jso = new JSONObject(jsonStr);
					result = new PanelAnimation(jso);
				} catch (JSONException e) {
					result = null;
				}
			}
			// Each entry decodes two files from the cache, which is where the slow part of this
			// method lies.
			if (result != null) {
				int gs = result.getScreenshotGallerySize();
				
				if (gs > 0) {
					for (int i=0;i<gs;i++) {
						ScreenshotGalleryImage img = result.getScreenshotGalleryElement(i);
						img.verifyAndLoadBitmaps();
						// With the flag off, entries that failed stay in the gallery with
						// isImageValid false and null bitmaps.
						if (failOnInvalidScreenshots && !img.isImageValid()) {
							result = null;
							break;
						}
					}
				}
			}
		} catch (SQLiteException e){
			// An SQLite failure gives null as well; the cursor is closed in finally on every path.
			result = null;
		} finally {
			if (cr != null)
				cr.close();
		}
		return result;
	}
	
	/** Method removing all resources and structure associated with linkId.
	 * 
	 * Method literally frees all resources associated with linkId _if_ they are present
	 * otherwise quits doing nothing.
	 * 
	 * In case of multiple issues with data access removes as much data as possible.
	 * 
	 * Does affect currently cached resources.
	 * 
	 * @param linkId
	 */
	static public void deleteResources(int linkId) {
		GalteRoApplication app = GalteRoApplication.getInstance();
		SQLiteDatabase db = app.getDatabaseHelper().getWritableDB();
		
		// Paired with releaseReference at the end, holding the database open across the read, the
		// file deletions and the row delete.
		db.acquireReference();
		
		Cursor cr = null;
		FileCache fc = app.getFileCacheInstance();
		PanelAnimation pa = null;
		try {
			cr = db.query("panim", new String[]{"jspresentation"}, "link_id=" + linkId, null, null, null, null);
			cr.moveToFirst();
			if (cr.getCount() > 0) {
				String jsonStr = cr.getString(0);
				
				JSONObject jso = null;
				try {
					jso = new JSONObject(jsonStr);
					pa = new PanelAnimation(jso);
				} catch (JSONException e) {
					pa = null;
				} 
			}
			
		} catch (SQLiteException e){
			pa = null;
		} finally {
			if (cr != null)
				cr.close();
		}

		// Files are removed before the row, since the row's JSON is the only list of cache URLs
		// belonging to this link; if parsing failed, file cleanup is skipped but the row is still
		// deleted.
		if (pa != null) {
			int gs = pa.getScreenshotGallerySize();

			if (gs > 0) {
				for (int i = 0; i < gs; i++) {
					ScreenshotGalleryImage img = pa.getScreenshotGalleryElement(i);
					FileCache.CachedFileInfo cfi;
					
					cfi = fc.checkFile(img.getFilenameURL());
					if (cfi != null) {
						// The file is deleted and then its cache entry dropped, so the cache no
						// longer reports a file that is gone.
						new File(cfi.getFileName()).delete();
						fc.drop(cfi);
					}
					cfi = fc.checkFile(img.getThumbURL());
					if (cfi != null) {
						new File(cfi.getFileName()).delete();
						fc.drop(cfi);
					}
				}
			}
		}
	
		// Runs even when no row existed or parsing failed; deleting zero rows leaves the table
		// unchanged.
		db.delete("panim", "link_id=" + linkId, null);
		db.releaseReference();
	}

	/** Method setting resources and structure associated with linkId.
	 * 
	 * Does not make attempt to change nor verify resources _per se_.
	 * 
	 * @param linkId
	 * @param pa
	 */
	static public void updateResources(int linkId, PanelAnimation pa) {
		GalteRoApplication app = GalteRoApplication.getInstance();
		SQLiteDatabase db = app.getDatabaseHelper().getWritableDB();
		ContentValues cv = new ContentValues();
		
		JSONObject jsobj = null;
		try {
			// Serialization happens before acquireReference, so the early return on failure leaves
			// no reference held.
			jsobj = pa.asJSON();
		} catch (JSONException e) {
			Log.e(TAG, "Link id " + linkId + ": error when conveting PanelAnimation to JSON");
			return;
		} 
		
		db.acquireReference();
		
		String jsonStr = jsobj.toString();

		cv.put("link_id", linkId);
		cv.put("jspresentation", jsonStr);
		
		// Replace semantics - method deletes contents of conflicting rows before row insert
		if (db.replace("panim", null, cv) < 0) {
			Log.e(TAG, "Link id " + linkId + " panel animation replace error in table");
		}
		db.releaseReference();
	
	}
	
}
