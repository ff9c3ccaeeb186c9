package com.brightcove.player.model;

import java.util.Map;

/**
 * Stand-in for the Brightcove player SDK's video, which is not served here: its properties, such
 * as "stillImageUri".
 */
public class Video {

	private Map<String, Object> mProperties;

	public Video(Map<String, Object> properties) {
		mProperties = properties;
	}

	public Map<String, Object> getProperties() {
		return mProperties;
	}
}
