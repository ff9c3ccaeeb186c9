/*
 * SAX handler that turns one panel animation XML document into a PanelAnimation. The screens
 * element creates the result and supplies video ids and four coordinate rectangles. Each image
 * element becomes a ScreenshotGalleryImage whose filename and thumb text are prefixed with the
 * base path given at construction. getResult is read after parsing and stays null if no screens
 * element appeared.
 */
package com.galtero.downloader;

import android.graphics.Rect;

import com.galtero.structure.PanelAnimation;
import com.galtero.structure.PanelAnimation.ScreenshotGalleryImage;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PanelAnimationXMLHandler extends DefaultHandler {
  private PanelAnimation mResult;
  private ScreenshotGalleryImage mImage;
  /**
   * Collects element text; characters appends everywhere, so the buffer is cleared at the start of
   * each text element and read at its end.
   */
  private StringBuilder mBuffer;
  private String mBasePath;
  
  public PanelAnimationXMLHandler(String basePath) {
    super();
    mBuffer = new StringBuilder();
    mBasePath = basePath;
  }
  
  public PanelAnimation getResult() {
    return mResult;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    // A later screens element replaces the result, dropping any images added before it.
    if (localName.equals("screens")) {
      mResult = new PanelAnimation();
      int attrCount = attributes.getLength();
      for (int i=0; i < attrCount; i++) {
        String attrName  = attributes.getLocalName(i);
        String attrValue = attributes.getValue(i);
        if (attrName.equals("VideoID")) {
          mResult.setBrightCoveVideoId(attrValue.trim());
        } else if (attrName.equals("playlistID")) {
          mResult.setBrightCovePlaylistId(attrValue.trim());
        } else if (attrName.equals("inlineID")) {
          mResult.setBrightCoveInlineVideoId(attrValue.trim());
        } else if (attrName.equals("inlineCoords")) {
          Rect coords = parseRect(attrValue.trim());
          mResult.setInlineVideoCoords(coords);
        } else if (attrName.equals("screensCoords")) {
          Rect coords = parseRect(attrValue.trim());
          mResult.setRawScreenCoords(coords);
        } else if (attrName.equals("moviesCoords")) {
          Rect coords = parseRect(attrValue.trim());
          mResult.setRawMovieCoords(coords);
        } else if (attrName.equals("purchaseCoords")) {
          Rect coords = parseRect(attrValue.trim());
          mResult.setRawPurchaseCoords(coords);
        }
      }
    } else if (localName.equals("image")) {
      // Needs an enclosing screens element, since the image is created as an inner instance of
      // mResult.
      mImage = mResult.new ScreenshotGalleryImage();
    } else if (localName.equals("filename")) {
      mBuffer.setLength(0);
    } else if (localName.equals("thumb")) {
      mBuffer.setLength(0);
    } else if (localName.equals("caption")) {
      mBuffer.setLength(0);
    }
    super.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    if (localName.equals("filename")) {
      // Joined by plain concatenation with no separator added: base path B and text "  a.jpg "
      // give B followed by a.jpg.
      String str = mBasePath.concat(mBuffer.toString().trim());
      mImage.setFilenameURL(str);
    } else if (localName.equals("thumb")) {
      String str = mBasePath.concat(mBuffer.toString().trim());
      mImage.setThumbURL(str);
    } else if (localName.equals("caption")) {
      String str = mBuffer.toString().trim();
      mImage.setCaption(str);
    } else if (localName.equals("image")) {
      mResult.addScreenshotImage(mImage);
      mImage = null;
    }
    super.endElement(uri, localName, qName);
  }

  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    mBuffer.append(ch, start, length);
    super.characters(ch, start, length);
  }
  
  /**
   * Parses "left~top~right~bottom"; for example, "10~20~110~220" gives left 10, top 20, right 110
   * and bottom 220. Empty or blank input yields null. Any number of parts other than four throws
   * IllegalStateException, which the parse task handles for each link separately.
   */
  private Rect parseRect(String rectCoords) {
    Rect ret = null;
    if ((rectCoords != null) && (!rectCoords.trim().equals(""))) {
      String[] coordStrs = rectCoords.split("~");
      if ((coordStrs == null) || ((coordStrs != null) && (coordStrs.length != 4))) {
        throw new IllegalStateException("Invalid coords string '"+rectCoords+"'");
      }
      ret = new Rect();
      ret.left = Integer.parseInt(coordStrs[0]);
      ret.top = Integer.parseInt(coordStrs[1]);
      ret.right = Integer.parseInt(coordStrs[2]);
      ret.bottom = Integer.parseInt(coordStrs[3]);
    }
    return ret;
  }
}
