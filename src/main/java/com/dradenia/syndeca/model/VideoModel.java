/*
 * Describes one video source: its format from VideoFormat, its pixel width and height, and its
 * url; toString prints all four.
 */
package com.dradenia.syndeca.model;

public class VideoModel extends SyndecaModel {
	public enum VideoFormat {

		thumbnail, mp4, ogg, webm, stream_hls

	}

	public VideoFormat videoFormat;
	public int width;
	public int height;
	public String url;

	@Override
	public String toString() {
		return "VideoFormat = " + videoFormat + "width = " + width + " height = " + height + "\n" +
				"url = " + url;
	}
}
