/*
 * SAX handler that reads one carousel link's slideshow XML, filling the CarouselLink and writing
 * rows into the given database as it goes. Each slide element becomes a Slide added to the link
 * and a slide_table row inserted when the slide closes. The slideshow attributes are gathered into
 * cv at the start tag but written to slide_show_table only at the end tag, after all slide rows.
 * Icon and slide image paths are resolved against the publication URL resource and collected
 * without duplicates; getSlideshowResourceUrls returns null until parsing has started.
 */
package com.galtero.downloader;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtero.GalteRoApplication;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.CarouselLink.Slide;
import com.rrd.jpt.R;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SlideshowLinkHandler extends DefaultHandler{
  /**
   * Columns for the single slideshow row, filled at the slideshow start tag.
   */
  private ContentValues cv = new ContentValues();
  /**
   * Columns for the current slide row, reset by each slide start tag.
   */
  private ContentValues slideCv = new ContentValues();
  
  private StringBuilder mBuff = new StringBuilder();
  
  /**
   * Set at the start of id, image, caption or url and cleared by any end tag, so text anywhere
   * else is ignored.
   */
  private boolean buffering;
  private int pageId;
  private int issueId;
  
  private SQLiteDatabase db;
  
  private CarouselLink slideshowLink; 
  private Slide slide;
  
  private ArrayList<String> mResourceURLs;
  private String mPublicationPath;
  
  public SlideshowLinkHandler(int issueId, int pageId, CarouselLink link, SQLiteDatabase db) {
    this.issueId = issueId;
    this.pageId = pageId;
    this.db = db;
    slideshowLink = link;
    mPublicationPath = GalteRoApplication.getInstance().getResources().getString(R.string.PUBLICATION_URL);
  }
  
  public List<String> getSlideshowResourceUrls() {
    return mResourceURLs;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) {
    if (buffering) {
      mBuff.append(ch, start, length);
    }  
  }

  @Override
  public void startDocument() {
    // The URL list is created for each document, so a handler reused for another parse starts a
    // new list.
    mResourceURLs = new ArrayList<String>();
  }

  @Override
  public void endDocument() {
    cv.clear();
    
    slideCv.clear();
    
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    
    // The ids tie the row to the issue, page and link passed to the constructor; clearing first
    // drops values from an earlier slideshow.
    if (localName.equals("slideshow")) {
      cv.clear();
      cv.put("slideshow_iid", issueId);
      cv.put("slideshow_pid", pageId);
      cv.put("slideshow_lid", slideshowLink.getId());
      
      
      for (int i=0; i < attributes.getLength(); i++) {
        String attrName = attributes.getLocalName(i);
        String attrValue = attributes.getValue(i);  
        
        if (attrName.equals("autoslide")) {
          cv.put("slideshow_autoslide", attrValue);
          // Any value other than "true", in any letter case, turns auto-slide off; cv keeps the
          // raw text.
          slideshowLink.setAutoSlide(attrValue.equalsIgnoreCase("true"));
        } else
          if (attrName.equals("delay")) {
            // A non-numeric delay throws NumberFormatException and stops the parse, as do
            // jpeg_width and jpeg_height.
            int delay = Integer.parseInt(attrValue.trim());
            cv.put("slideshow_delay", delay);
            slideshowLink.setDelay(delay);
          } else
            if (attrName.equals("LastPage_Option")) {
              cv.put("slideshow_lpo", attrValue);
              slideshowLink.setLastPageOption(attrValue);
            } else
              if (attrName.equals("left_Icon")) {
                String fullUrl = mPublicationPath.concat(attrValue);
                // An empty icon value is ignored; a non-empty one is stored as the publication URL
                // followed by the value, and is added to the resource list only once even if other
                // icons share it.
                if (attrValue != null && !attrValue.equals("")) {
                  if (!mResourceURLs.contains(fullUrl)) mResourceURLs.add(fullUrl); 
                  cv.put("slideshow_lefticon", fullUrl);
                  slideshowLink.setLeftIcon(fullUrl);
                }
              } else
                if (attrName.equals("right_Icon")) {
                  String fullUrl = mPublicationPath.concat(attrValue);
                  if (attrValue != null && !attrValue.equals("")) {
                    if (!mResourceURLs.contains(fullUrl)) mResourceURLs.add(fullUrl); 
                    cv.put("slideshow_righticon", fullUrl);
                    slideshowLink.setRightIcon(fullUrl);
                  }
                } else 
                  if (attrName.equals("fullscreen_icon")) {
                    String fullUrl = mPublicationPath.concat(attrValue);
                    if (attrValue != null && !attrValue.equals("")) {
                      if (!mResourceURLs.contains(fullUrl)) mResourceURLs.add(fullUrl); 
                      cv.put("slideshow_fullscreenicon", fullUrl);
                      slideshowLink.setFullScreenIcon(fullUrl);
                    }
                  } else
                    if (attrName.equals("jpeg_width")) {
                      int jpgwidth = Integer.parseInt(attrValue.trim());
                      cv.put("slideshow_jpegwidth", jpgwidth);
                      slideshowLink.setJpgWidth(jpgwidth);
                    } else
                      if (attrName.equals("jpeg_height")) {
                        int jpgheight = Integer.parseInt(attrValue.trim());
                        cv.put("slideshow_jpegheight", jpgheight);
                        slideshowLink.setJpgHeight(jpgheight);
                      }
      }
    } else if (localName.equals("slide")) {
      slideCv.clear();
      // Slide rows carry only the link id, not the issue or page.
      slide = new Slide();
      slideCv.put("slide_lid", slideshowLink.getId());
        
    } else if (localName.equals("id") || localName.equals("image") || localName.equals("caption") || localName.equals("url")) {
      buffering = true;
      mBuff.setLength(0);
    }
    
    super.startElement(uri, localName, qName, attributes);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Any end tag stops buffering, so text that follows a nested element's close is not collected.
    buffering = false;
    
    if (localName.equals("slide")) {
      // The row holds slide_lid plus only those fields whose elements had non-empty text.
      db.insert("slide_table", null, slideCv);
      slideshowLink.addSlide(slide);
    } else if (localName.equals("id")) {
      String value = mBuff.toString().trim();
      if ((value != null) && !value.equals("")){
        // The column gets the trimmed text, while the Slide gets its int value; non-numeric text
        // throws.
        int slideId = Integer.parseInt(value.trim());
        slideCv.put("slide_sid", value);
        slide.setSlideId(slideId);
      }
    } else if (localName.equals("caption")) {
      String value = mBuff.toString().trim();
      if ((value != null) && !value.equals("")){
        slideCv.put("slide_text", value);
        slide.setSlideText(value);
      }
    } else if (localName.equals("image")) {
      String fullUrl;
      String imagePath = mBuff.toString().trim();
      // Relative paths are joined to the publication URL with one leading slash removed, so
      // "/img/a.jpg" and "img/a.jpg" both become the publication URL followed by img/a.jpg; http
      // and https paths are kept as they are.
      if (!imagePath.startsWith("http://") && !imagePath.startsWith("https://")) {
        if (imagePath.startsWith("/")) {
          fullUrl = mPublicationPath.concat(imagePath.substring(1));
        } else {
          fullUrl = mPublicationPath.concat(imagePath);  
        }
      } else {
        fullUrl = imagePath;  
      }
      // Empty image text sets nothing, and no URL is collected for it.
      if ((imagePath != null) && !imagePath.equals("")) {
        slide.setSlideImage(fullUrl);
        slideCv.put("slide_source", fullUrl);
        if (!mResourceURLs.contains(fullUrl)) mResourceURLs.add(fullUrl); 
      }
    } else if (localName.equals("url")) {
      String value = mBuff.toString().trim();
      if ((value != null) && !value.equals("")){
        slideCv.put("slide_url", value);
        slide.setSlideUrl(value);
      }
    } else if (localName.equals("slideshow")) {
      // Written after the slide rows, and only if parsing reaches the closing tag.
      db.insert("slide_show_table", null, cv);
    }
    
    
    super.endElement(uri, localName, qName);
  }
}
