/*
 * Stores where a page's web link points. For links naming an .xml file, it derives the absolute
 * XML URL and its folder through java.net.URI resolution against the publication URL. Once a
 * PanelAnimation is set, getResourceUrls turns its resource list into an array.
 */
package com.galtero.structure.links;

import com.galtero.Config;
import com.galtero.GalteRoApplication;
import com.galtero.structure.PanelAnimation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * A page link to web content. Its URL is absolute or relative to the publication URL; a link
 * whose URL names an .xml file is a panel animation, described by that XML, whose files lie
 * beside it.
 */
public class HTMLLink extends Link {

	private int mIssueId;
	private int mPageId;
	private String mUrl;
	private PanelAnimation mPanelAnimation;

	public HTMLLink(int id, int issueId, int pageId, String url) {
		super(id);
		mIssueId = issueId;
		mPageId = pageId;
		mUrl = url;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public int getPageId() {
		return mPageId;
	}

	public boolean isPanelAnimationLink() {
		// Lower-casing first means ".XML" matches as well.
		return mUrl.toLowerCase().endsWith(".xml");
	}

	public String getPanelAnimationXMLURL() throws URISyntaxException {
		// An absolute mUrl comes back unchanged; with a base ending in .../pub/, a relative
		// "issues/5/anim.xml" gives .../pub/issues/5/anim.xml.
		return new URI(Config.getHardCodedPublicationUrl(GalteRoApplication.getInstance())).resolve(new URI(mUrl)).toString();
	}

	// the folder of the XML, ending with "/"
	public String getPanelAnimationBasepath() throws URISyntaxException {
		// Resolving "." drops the file name, so .../pub/issues/5/anim.xml gives .../pub/issues/5/.
		return new URI(getPanelAnimationXMLURL()).resolve(".").toString();
	}

	public void setPanelAnimation(PanelAnimation panelAnimation) {
		mPanelAnimation = panelAnimation;
	}

	/**
	 * @return the file URLs of the panel animation's gallery, or null when it has none
	 */
	public String[] getResourceUrls() {
		List<String> urls = mPanelAnimation == null ? null : mPanelAnimation.generateResourceURList();
		return urls == null ? null : urls.toArray(new String[urls.size()]);
	}
}
