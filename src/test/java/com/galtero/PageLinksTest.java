/*
 * Tests loading of panel-animation and slideshow links under Robolectric, with links pointing at
 * PublisherServer's default address on localhost:8765. Most tests go through load(), which starts
 * a PanelAnimationLinksDownloader and blocks until its listener has either set mComplete or handed
 * over the failed links in mBadLinks. These two fields are the only state shared between the
 * callbacks and the assertions. Results are then read back through PanelAnimation's static
 * lookups, GalteRoApplication's file cache and its database. The playlist test builds its model
 * directly, and the slideshow test feeds a local XML file to SlideshowLinkHandler through
 * Xml.parse.
 */
package com.galtero;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.util.Xml;

import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;
import com.galtero.downloader.PanelAnimationLinksDownloader;
import com.galtero.downloader.SlideshowLinkHandler;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageLinksTest extends Host {

	/**
	 * Base of every absolute URL the tests expect. Relative link paths such as "panim/cars.xml"
	 * are expected to come back resolved against it, as the thumb URL check shows.
	 */
	private static final String PUB = "http://localhost:8765/";

	/**
	 * Set by the completion callback and never cleared by load(), so a test that loads twice must
	 * reset it, or the second wait passes at once.
	 */
	private boolean mComplete;
	/**
	 * Stays null until the error callback hands over the failed links; the wait in load() also
	 * ends on this.
	 */
	private List<Link> mBadLinks;

	private void load(HTMLLink... links) {
		new PanelAnimationLinksDownloader(Arrays.asList(links), new PanelAnimationLinksDownloader.IOnPanelAnimationLoadListener() {
			public void onPanelAnimationLoadComplete() {
				mComplete = true;
			}

			public void onPanelAnimationLoadError(List<Link> badLinks) {
				mBadLinks = badLinks;
			}
		}).start();
		// Either callback ends the wait, so the caller must still check which field was set. The
		// assertion fails only if waitFor reports that neither happened.
		assertTrue(Host.waitFor(() -> mComplete || mBadLinks != null));
	}

	private static SQLiteDatabase db() {
		return GalteRoApplication.getInstance().getDatabaseHelper().getWritableDB();
	}

	@Test
	public void loadsPanelAnimationsIntoStorage() {
		// One relative and one absolute link, so both path forms get loaded. The first argument is
		// the key later passed to PanelAnimation.getResources.
		load(new HTMLLink(7, 102, 3, "panim/cars.xml"), new HTMLLink(8, 102, 3, PUB + "panim/boats.xml"));
		assertTrue(mComplete);
		PanelAnimation cars = PanelAnimation.getResources(7, true);
		assertEquals(new Rect(10, 20, 310, 220), cars.getRawScreenCoords());
		// The gallery index is zero-based, so with two elements, 1 is the second. Its thumb URL
		// comes back absolute even though cars.xml was linked relatively.
		assertEquals(2, cars.getScreenshotGallerySize());
		assertEquals(PUB + "panim/cars_2_t.png", cars.getScreenshotGalleryElement(1).getThumbURL());
		// A non-null bitmap shows that the thumbnail was fetched, not only that its URL was
		// stored.
		assertNotNull(cars.getScreenshotGalleryElement(1).getThumbBitmap());
		assertEquals("4711", PanelAnimation.getResources(8, true).getBrightCovePlaylistId());
	}

	@Test
	public void linksSharingImagesLoad() {
		// the images of both cars links answer twice, and the boats images come last
		load(new HTMLLink(1, 102, 3, "panim/cars.xml?rev=2"), new HTMLLink(2, 102, 3, "panim/cars.xml?rev=3"), new HTMLLink(3, 102, 3, "panim/boats.xml"));
		assertTrue(mComplete);
		// a missing image answers twice too
		mComplete = false;
		load(new HTMLLink(4, 102, 3, "panim/gap.xml?rev=2"), new HTMLLink(5, 102, 3, "panim/gap.xml?rev=3"), new HTMLLink(6, 102, 3, "panim/boats.xml"));
		assertNotNull(mBadLinks);
	}

	@Test
	public void reportsEachBadLink() {
		// the page and issue names are logged for an invalid coordinate string
		ContentValues page = new ContentValues();
		// The row's iid and id equal the second and third arguments (102, 3) of the links below,
		// so their failures can be tied to this page.
		page.put("iid", 102);
		page.put("id", 3);
		page.put("name", "Editorial");
		db().insert("pages", null, page);
		HTMLLink missingXml = new HTMLLink(2, 102, 3, "panim/none.xml");
		HTMLLink malformed = new HTMLLink(3, 102, 3, "panim/broken.xml");
		HTMLLink missingImage = new HTMLLink(4, 102, 3, "panim/gap.xml");
		HTMLLink badCoords = new HTMLLink(5, 102, 3, "panim/badcoords.xml");
		// The cars link is the only good one and must be absent from the reported list.
		load(new HTMLLink(1, 102, 3, "panim/cars.xml"), missingXml, malformed, missingImage, badCoords);
		// Compared as sets, so the order and any repeats in the reported list don't matter. The
		// same link objects created above are expected back.
		assertEquals(new HashSet<Link>(Arrays.asList(missingXml, malformed, missingImage, badCoords)), new HashSet<Link>(mBadLinks));
	}

	@Test
	public void deletesStoredPanelAnimationAndFiles() {
		load(new HTMLLink(7, 102, 3, "panim/cars.xml"));
		// The cached file's path is taken before deleteResources runs, because deletion removes
		// the stored animation that this lookup goes through.
		String url = PanelAnimation.getResources(7, true).getScreenshotGalleryElement(0).getFilenameURL();
		File cached = new File(GalteRoApplication.getInstance().getFileCacheInstance().checkFile(url).getFileName());
		PanelAnimation.deleteResources(7);
		assertFalse(cached.exists());
		// Only link 7 was loaded, so an empty panim table means its row was removed along with the
		// file.
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "panim"));
	}

	@Test
	public void playlistBecomesVideoGallery() {
		PanelAnimation panelAnimation = new PanelAnimation();
		// The third video has no stillImageUri property. It still gets a gallery entry, with a
		// null thumb URL, so the gallery keeps one entry per video, in order.
		panelAnimation.setPanelAnimationVideoPlaylist(new Playlist(Arrays.asList(
				new Video(Collections.singletonMap("stillImageUri", (Object) URI.create(PUB + "a.jpg"))),
				new Video(Collections.singletonMap("stillImageUri", (Object) URI.create(PUB + "b.jpg"))),
				new Video(Collections.<String, Object>emptyMap()))));
		assertEquals(3, panelAnimation.getPanelAnimationVideoGallery().size());
		assertEquals(PUB + "b.jpg", panelAnimation.getPanelAnimationVideoGallery().get(1).getThumbURL());
		assertNull(panelAnimation.getPanelAnimationVideoGallery().get(2).getThumbURL());
	}

	@Test
	public void slideshowXmlFillsLinkAndTables() throws Exception {
		final List<CarouselLink.Slide> slides = new ArrayList<CarouselLink.Slide>();
		// A one-element array, because the anonymous subclass can only capture effectively final
		// locals; it records what the handler passes to setAutoSlide.
		final boolean[] autoSlide = { false };
		// The overrides capture the handler's calls instead of running CarouselLink's own code.
		// The 9 passed here is expected back as slideshow_lid in the table.
		CarouselLink link = new CarouselLink(9) {
			public void setAutoSlide(boolean on) {
				autoSlide[0] = on;
			}

			public void addSlide(CarouselLink.Slide slide) {
				slides.add(slide);
			}
		};
		SlideshowLinkHandler handler = new SlideshowLinkHandler(102, 3, link, db());
		// The relative path is resolved against the working directory, so the test must run from a
		// directory that holds stubs/. Under Robolectric this parse goes through ShadowXml's SAX
		// parser.
		Xml.parse(new String(Files.readAllBytes(Paths.get("stubs/server/data/slideshow/spring.xml")), UTF_8), handler);
		assertTrue(autoSlide[0]);
		assertEquals(2, slides.size());
		// The column indexes below follow this SELECT list: 0 is the lid, 1 the delay, 2 the left
		// icon.
		Cursor show = db().rawQuery("SELECT slideshow_lid, slideshow_delay, slideshow_lefticon FROM slide_show_table", null);
		assertEquals(1, show.getCount());
		show.moveToFirst();
		assertEquals(9, show.getInt(0));
		assertEquals(5, show.getInt(1));
		assertEquals(PUB + "slideshow/left.png", show.getString(2));
		show.close();
		assertEquals(2, DatabaseUtils.queryNumEntries(db(), "slide_table", "slide_lid=9"));
		// Five URLs are expected: the left, right and full images first, then the two slides,
		// matching the two slide_table rows counted above.
		assertEquals(Arrays.asList(PUB + "slideshow/left.png", PUB + "slideshow/right.png", PUB + "slideshow/full.png", PUB + "slideshow/s1.png", PUB + "slideshow/s2.png"),
				handler.getSlideshowResourceUrls());
	}
}
