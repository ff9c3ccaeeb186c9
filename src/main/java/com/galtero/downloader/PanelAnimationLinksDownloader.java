/*
 * Loads panel animation data for a list of HTML links in two download phases, driven by callbacks
 * from the shared ParallelDownloader. start downloads each link's XML description into memory.
 * Once every requested URL has reported success or failure, XMLParseTask parses the collected XML
 * off the UI thread into PanelAnimation objects and gathers the image URLs they reference. Those
 * images are then downloaded as a second, persistent group; when the last one reports,
 * DecodePAResourcesTask runs or the listener gets the failed links. mURLToIndex is shared by both
 * phases: it first maps XML URLs, then resource URLs, to positions in mPanelAnimationLinks, and
 * each phase ends when it becomes empty.
 */
package com.galtero.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.BackgroundTaskExecutor;
import com.galtero.origin.BackgroundTaskExecutor.BackgroundTask;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;
import com.galtero.origin.ParallelDownloader.DownloadStreamInfo;
import com.galtero.structure.PanelAnimation;
import com.galtero.structure.links.HTMLLink;
import com.galtero.structure.links.Link;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class PanelAnimationLinksDownloader implements IOnDownloadToMemoryCompleteListener, IOnDownloadCompleteListener{
  /**
   * Receives the outcome of a load: either success, or the links whose XML or resources could not
   * be loaded or parsed.
   */
  public static interface IOnPanelAnimationLoadListener {
    public void onPanelAnimationLoadComplete();
    public void onPanelAnimationLoadError(List<Link> badLinks);
  }
  
  /**
   * Final step, run after all resource downloads succeed: reads the stored PanelAnimation
   * resources for one link in the background, attaches them to it, then reports success on the UI
   * thread.
   */
  private class DecodePAResourcesTask extends BackgroundTask {
    private HTMLLink mLink;
    private Random mRnd;
    
    public DecodePAResourcesTask(HTMLLink link) {
      mLink = link;
      mRnd = new Random(System.currentTimeMillis());
    }
    
    @Override
    public void run() {
      PanelAnimation resource = PanelAnimation.getResources(mLink.getId(), false);
      mLink.setPanelAnimation(resource);
    }
    
    @Override
    public void postOnUIThread() {
      mCallback.onPanelAnimationLoadComplete();
    }
  }
  
  /**
   * Parses each downloaded XML description on a background thread, attaching results to links and
   * queuing the images they reference; postOnUIThread then starts the resource download or ends
   * the load.
   */
  private class XMLParseTask extends BackgroundTask {
    private static final String TAG="PanelAnimationLinksDownloader$XMLParseTask";
    /**
     * Resource URLs from all parsed links, in link order; addAll does not filter duplicates, so a
     * URL shared by two links appears twice.
     */
    private ArrayList<String> mResLoadList;
    /**
     * The link handled last in run; its id is passed with the resource download group.
     */
    private HTMLLink mLastLink;

    @Override
    public void run() {
      // Kept across iterations: a link with an invalid base path reuses the previous one
      String basePath = null;
      mAnim = new SparseArray<PanelAnimation>();
      // The map switches role here, from XML URL to link index to resource URL to link index for
      // the second phase.
      mURLToIndex.clear();
      // mXML is keyed by position in mPanelAnimationLinks, so keyAt gives the link index; links
      // whose XML failed or was empty have no entry and are not visited.
      for (int i = 0; i < mXML.size(); i++) {
        int key = mXML.keyAt(i);
        String xmlData = mXML.valueAt(i);
        
        mLastLink = mPanelAnimationLinks.get(key);
        try {
          basePath = mLastLink.getPanelAnimationBasepath();
        } catch (URISyntaxException e) {
        }
        PanelAnimationXMLHandler handler = new PanelAnimationXMLHandler(basePath);
        
        try {
          Xml.parse(xmlData, handler);
        } catch (SAXException e) {
          if (mBadLinks == null) {
            mBadLinks = new ArrayList<Link>();
          }
          mBadLinks.add(mLastLink);
          continue;
        } catch (IllegalStateException e) {
          if (mApp.isInvalidPanelAnimationXMLDataIgnored()) {
            int lastLinkIssueId = mLastLink.getIssueId();
            int lastLinkPageId = mLastLink.getPageId();
            String pageName = getPagenameById(lastLinkPageId, lastLinkIssueId);
  
            String issueName = getIssuenameById(lastLinkIssueId);
            Log.e(TAG, "Exception while parse panel animation on page: '"+pageName+"' from issue '"+issueName+"'");
            if (mBadLinks == null) {
              mBadLinks = new ArrayList<Link>();
            }
            mBadLinks.add(mLastLink);
            continue;
          } else {
            throw new IllegalStateException(e);
          }
        }
        PanelAnimation result = handler.getResult();
        mLastLink.setPanelAnimation(result);
        mAnim.put(key, result);
        PanelAnimation.updateResources(mLastLink.getId(), result);
        List<String> linkResList = result.generateResourceURList();
        if ((linkResList != null) && (linkResList.size() > 0)) {
          if (mResLoadList == null) {
            mResLoadList = new ArrayList<String>();
          }
          mResLoadList.addAll(linkResList);
          for (int j=0; j < linkResList.size(); j++) {
            // If two links share a URL, the later link takes the map entry while the list holds
            // the URL twice; this is why the resource callbacks accept a URL they no longer find.
            mURLToIndex.put(linkResList.get(j), key);
          }
        }
      }      
    }    

    /**
     * Reads the page name for the log message from the first column of the first matching row in
     * the pages table.
     */
    private String getPagenameById(int pageId, int issueId) {
      SQLiteDatabase db = mApp.getDatabaseHelper().getReadableDB();
      Cursor pnCr = db.query("pages", new String[] {"name"}, "iid=" + issueId + " AND id=" + pageId, null, null, null, null);
      pnCr.moveToFirst();
      String ret = pnCr.getString(0);
      pnCr.close();
      return ret;
    }
    /**
     * Reads the issue's JSON text from partissuelist and returns its mIssueName field, or an empty
     * string if the JSON cannot be parsed or lacks that field.
     */
    private String getIssuenameById(int issueId) {
      SQLiteDatabase db = mApp.getDatabaseHelper().getPartialIssueListDB();
      Cursor inCr = db.query("partissuelist", new String[] {"issuedata"}, "issueid=" + issueId, null, null, null, null);
      inCr.moveToFirst();
      String jsonData = inCr.getString(0);
      inCr.close();
      String ret = "";
      try {
        JSONObject obj = new JSONObject(jsonData);
        ret = obj.getString("mIssueName");
      } catch (JSONException e) {
      }
      return ret;
    }
    
    @Override
    public void postOnUIThread() {
      // Without resource URLs the load ends here, as a success only if no link was marked bad in
      // either phase.
      if ((mResLoadList != null)) {
        // We must download all resources (images) specified in the xml
        mResourceGroup = mPD.downloadGroupPersistently(mResLoadList, mLastLink.getId(), null);
      } else {
        if (mBadLinks == null) {
          mCallback.onPanelAnimationLoadComplete();
        } else {
          mCallback.onPanelAnimationLoadError(mBadLinks);
        }
      }
    }    
  }
  
  /**
   * Private copy of the caller's list; every link index in this class is a position in it.
   */
  private List<HTMLLink> mPanelAnimationLinks;
  /**
   * Download group ids; -1 means no active group, and the callbacks and shutdown act only on ids
   * above zero.
   */
  private int mResourceGroup = -1;
  private int mXmlGroup = -1;
  private ParallelDownloader mPD;
  private HashMap<String, Integer> mURLToIndex;
  /**
   * Created lazily; null means nothing has failed so far, which decides between success and error
   * at the end.
   */
  private ArrayList<Link> mBadLinks;
  private SparseArray<PanelAnimation> mAnim;
  /**
   * Downloaded XML text keyed by link index, filled by the memory completion callback.
   */
  private SparseArray<String> mXML;
  private IOnPanelAnimationLoadListener mCallback;
  GalteRoApplication mApp;
  private BackgroundTaskExecutor mAppExecutor;
  private BackgroundTask mDecodeResourceTask;
  private BackgroundTask mXMLParseTask;
  
  /**
   * Registers for both stream and memory download events at once; shutdown removes both
   * registrations.
   */
  public PanelAnimationLinksDownloader(List<HTMLLink> panelAnimLinks, IOnPanelAnimationLoadListener callback) {
    mPD = GalteRoApplication.getParallelDownloaderInstance();
    mPD.addListener(this);
    mPD.addMemoryDownloadListener(this);
    mPanelAnimationLinks = new ArrayList<HTMLLink>(panelAnimLinks);
    mCallback = callback;
    mApp = GalteRoApplication.getInstance();
    mAppExecutor = mApp.getBackgroundExecutor();
  }

  /**
   * Builds the XML URL map and requests all descriptions as one in-memory group; links whose XML
   * URL cannot be built are neither mapped nor requested.
   */
  public void start() {
    mURLToIndex = new HashMap<String, Integer>();
    
    List<String> url = new ArrayList<String>();
    int n = mPanelAnimationLinks.size();
    for (int i=0; i < n; i++) {
      HTMLLink link = mPanelAnimationLinks.get(i);
      String descURL;
      try {
        descURL = link.getPanelAnimationXMLURL();
      } catch (URISyntaxException e) {
        // Skip links with an invalid XML URL
        continue;
      }
      mURLToIndex.put(descURL, i);
      url.add(descURL);
    }
    mXmlGroup = mPD.downloadGroupToMemory(url, null);
  }

  /**
   * Unregisters from the downloader, removes any group whose id is still positive, and cancels
   * both background tasks.
   */
  public void shutdown() {
    mPD.removeMemoryDownloadListener(this);
    mPD.removeListener(this);
    if (mXmlGroup > 0) {
      mPD.removeGroup(mXmlGroup);
      mXmlGroup = -1;
    }
    if (mResourceGroup > 0) {
      mPD.removeGroup(mResourceGroup);
      mResourceGroup = -1;
    }
    mAppExecutor.cancelBackgroundTask(mApp, mDecodeResourceTask);
    mAppExecutor.cancelBackgroundTask(mApp, mXMLParseTask);
  }

  /**
   * Ends the XML phase: resetting mXmlGroup makes later memory callbacks ignore the group. If no
   * XML text was collected, every link is reported bad, not only the ones that failed.
   */
  private void startXMLParsing(){
    mXmlGroup = -1;
    mPD.removeMemoryDownloadListener(this);
    if ((mXML == null) || (mXML.size() == 0)) {
      mBadLinks = new ArrayList<Link>();
      mBadLinks.addAll(mPanelAnimationLinks);
      mCallback.onPanelAnimationLoadError(mBadLinks);
      return;
    }
    mXMLParseTask = new XMLParseTask();
    mAppExecutor.postBackgroundTask(mApp, mXMLParseTask);
  }
 
  @Override
  public void onNoSDCardListener() {
  }

  /**
   * Resource failure: counts the URL as done and marks its link bad; once the map is empty, the
   * error is reported with all bad links.
   */
  @Override
  public void onErrorDownloadListener(DownloadStreamInfo dsi) {
    if ((mResourceGroup > 0) && (mResourceGroup == dsi.groupId)) {
      // Removing the entry both finds the link and counts this URL as finished.
      Integer linkIndex = mURLToIndex.remove(dsi.url);
      if (linkIndex == null) {
        // When the exact URL is not in the map, falls back to a substring match against each
        // link's resource URLs.
        linkIndex = findLinkByResourceURL(dsi.url);
      }
      if (linkIndex == null) {
        // an earlier copy of this URL was already counted
        return;
      }
      Link link = mPanelAnimationLinks.get(linkIndex);
      if (mBadLinks == null) {
        mBadLinks = new ArrayList<Link>();
      }
      mBadLinks.add(link);
      if (mURLToIndex.size() == 0) {
        mPD.removeListener(this);
        mCallback.onPanelAnimationLoadError(mBadLinks);
      }
    }
  }

  /**
   * Resource success: when the last mapped URL reports and nothing has failed, resources are
   * decoded for the link of that final URL only.
   */
  @Override
  public void onDownloadCompleteListener(DownloadStreamInfo dsi) {
    if ((mResourceGroup > 0) && (mResourceGroup == dsi.groupId)) {
      Integer linkIndex = mURLToIndex.remove(dsi.url);
      if (linkIndex == null) {
        linkIndex = findLinkByResourceURL(dsi.url);
      }
      if (linkIndex == null) {
        // an earlier copy of this URL was already counted
        return;
      }
      HTMLLink link = mPanelAnimationLinks.get(linkIndex);
      if (mURLToIndex.size() == 0) {
        mPD.removeListener(this);
        if (mBadLinks == null) {
          mDecodeResourceTask = new DecodePAResourcesTask(link);
          mAppExecutor.postBackgroundTask(mApp, mDecodeResourceTask);
        } else {
          mCallback.onPanelAnimationLoadError(mBadLinks);
        }
      }
    }
  }

  /**
   * XML failure: marks the link bad if it is found; the phase still ends when the map empties, and
   * parsing uses whatever XML did arrive.
   */
  @Override
  public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
    if ((mXmlGroup > 0) && (mXmlGroup == dmi.groupId)) {
      Integer linkIndex = mURLToIndex.remove(dmi.url);
      if (linkIndex == null) {
        linkIndex = findLinkByXMLURL(dmi.url);
      }
      if (linkIndex != null) {
        Link link = mPanelAnimationLinks.get(linkIndex);
        if (mBadLinks == null) {
          mBadLinks = new ArrayList<Link>();
        }
        mBadLinks.add(link);
      }
      if (mURLToIndex.size() == 0) {
        startXMLParsing();
      }
    }
  }
  
  /**
   * XML success: keeps non-empty data under the link index; a link whose data is empty gets no
   * XML, so parsing skips it without marking it bad.
   */
  @Override
  public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
    if ((mXmlGroup > 0) && (mXmlGroup == dmi.groupId)) {
      if (mXML == null) {
        mXML = new SparseArray<String>();
      }
      Integer linkIndex = mURLToIndex.get(dmi.url);
      if (linkIndex == null) {
        linkIndex = findLinkByXMLURL(dmi.url);
      }
      if (linkIndex != null) {
        if ((dmi.data != null) && (dmi.data.length > 0)) {
          mXML.put(linkIndex, new String(dmi.data));
        }
        mURLToIndex.remove(dmi.url);
      }
      if (mURLToIndex.size() == 0) {
        startXMLParsing();
      }
    }
  }
  
  // Fallback lookup: index of the first panel animation link with a resource URL containing the given one
  private Integer findLinkByResourceURL(String url) {
    Integer ret = null;
    int index = 0;
    // index counts every link, panel animation or not, so it stays a position in
    // mPanelAnimationLinks; for example, a reported URL img/a.png matches a link whose resource
    // URL ends in /img/a.png.
    for (HTMLLink link : mPanelAnimationLinks) {
      if (link.isPanelAnimationLink()) {
        String[] resourceUrls = link.getResourceUrls();
        if ((resourceUrls != null) && (resourceUrls.length > 0)) {
          for (int i=0; i < resourceUrls.length; i++) {
            if (resourceUrls[i].indexOf(url) >= 0) {
              ret = new Integer(index);
              return ret;
            }
          }
        }
      }
      index++;
    }
    return ret;
  }
  
  // Fallback lookup: index of the first panel animation link whose XML URL contains the given one
  private Integer findLinkByXMLURL(String url) {
    Integer ret = null;
    int index = 0;
    // Uses the same indexing; a link whose XML URL cannot be built has its stack trace printed and
    // is passed over.
    for (HTMLLink link : mPanelAnimationLinks) {
      if (link.isPanelAnimationLink()) {
        try {
          String xmlUrl = link.getPanelAnimationXMLURL();
          if ((xmlUrl != null) && (xmlUrl.indexOf(url) >= 0)) {
            ret = new Integer(index);
            return ret;
          }
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
      }
      index++;
    }
    return ret;
  }
}
