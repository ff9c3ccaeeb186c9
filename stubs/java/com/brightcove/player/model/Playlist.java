package com.brightcove.player.model;

import java.util.List;

/**
 * Stand-in for the Brightcove player SDK's playlist, which is not served here.
 */
public class Playlist {

	private List<Video> mVideos;

	public Playlist(List<Video> videos) {
		mVideos = videos;
	}

	public List<Video> getVideos() {
		return mVideos;
	}
}
