/*
 * Holds a slideshow's settings and its slides as plain fields, set one at a time. The setters
 * store values without checking them, so a setter may be called any number of times and the last
 * value wins.
 */
package com.galtero.structure.links;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow on a page, filled from its XML by SlideshowLinkHandler.
 */
public class CarouselLink extends Link {

	/**
	 * One slide's id, text, image and target URL, each set separately and null or 0 until set.
	 */
	public static class Slide {
		private int mSlideId;
		private String mSlideText;
		private String mSlideImage;
		private String mSlideUrl;

		public void setSlideId(int slideId) {
			mSlideId = slideId;
		}

		public void setSlideText(String slideText) {
			mSlideText = slideText;
		}

		public void setSlideImage(String slideImage) {
			mSlideImage = slideImage;
		}

		public void setSlideUrl(String slideUrl) {
			mSlideUrl = slideUrl;
		}
	}

	private boolean mAutoSlide;
	private int mDelay;
	private String mLastPageOption;
	private String mLeftIcon;
	private String mRightIcon;
	private String mFullScreenIcon;
	private int mJpgWidth;
	private int mJpgHeight;
	/**
	 * Slides keep the order of the addSlide calls, and the same Slide can be added twice.
	 */
	private List<Slide> mSlides = new ArrayList<Slide>();

	public CarouselLink(int id) {
		super(id);
	}

	public void setAutoSlide(boolean autoSlide) {
		mAutoSlide = autoSlide;
	}

	public void setDelay(int delay) {
		mDelay = delay;
	}

	public void setLastPageOption(String lastPageOption) {
		mLastPageOption = lastPageOption;
	}

	public void setLeftIcon(String leftIcon) {
		mLeftIcon = leftIcon;
	}

	public void setRightIcon(String rightIcon) {
		mRightIcon = rightIcon;
	}

	public void setFullScreenIcon(String fullScreenIcon) {
		mFullScreenIcon = fullScreenIcon;
	}

	public void setJpgWidth(int jpgWidth) {
		mJpgWidth = jpgWidth;
	}

	public void setJpgHeight(int jpgHeight) {
		mJpgHeight = jpgHeight;
	}

	public void addSlide(Slide slide) {
		mSlides.add(slide);
	}
}
