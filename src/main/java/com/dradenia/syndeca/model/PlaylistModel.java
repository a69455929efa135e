/*
 * Describes a playlist whose renditions are grouped first by VideoSize and then by format.
 * getVideoModel finds one rendition, getFirstVideoModel scans sizes in declaration order, and
 * getPlaylistInfo picks a thumbnail and mp4 pair for a requested pixel size. It returns that pair
 * as a PlaylistInfo, which ElementWidgetDataModel uses to size and load its widget. videoModels
 * must be set before any lookup.
 */
package com.dradenia.syndeca.model;

import com.dradenia.syndeca.util.Logger;

import java.util.HashMap;
import java.util.TreeMap;

/**
 *
 * Represents a playlist
 *
 */
public class PlaylistModel extends SyndecaModel {

    public enum VideoSize {
        small,
        medium,
        large,
        xlarge,
        highdef,
    }

    public int width;
    public int height;
    public String url;

    /**
     * A TreeMap with enum keys sorts them by declaration order, so getPlaylistInfo tries small up
     * to highdef and skips absent sizes.
     */
    public TreeMap<VideoSize, HashMap<VideoModel.VideoFormat, VideoModel>> videoModels;

    public VideoModel getVideoModel(VideoSize videoSize, VideoModel.VideoFormat videoFormat) {
        HashMap<VideoModel.VideoFormat, VideoModel> videoSizeModels = videoModels.get(videoSize);

        // A missing or empty map for the size gives null.
        return videoSizeModels != null && !videoSizeModels.isEmpty() ?
                videoModels.get(videoSize).get(videoFormat) : null;
    }

    /**
     * The video of this format in the first size that has one, sizes tried in the enum's
     * declaration order (so reordering VideoSize changes the answer); null when no size has one.
     */
    public VideoModel getFirstVideoModel(VideoModel.VideoFormat videoFormat) {
        for (VideoSize size : VideoSize.values()) {
            VideoModel videoModel = getVideoModel(size, videoFormat);
            if (videoModel != null) {
                return videoModel;
            }
        }
        return null;
    }


    /**
     * These are final fields, set once in the constructor.
     */
    public static class PlaylistInfo {
        public final String videoUrl;
        public final String thumbnailUrl;
        public final int thumbnailWidth;
        public final int thumbnailHeight;

        public PlaylistInfo(String videoUrl, String thumbnailUrl,
                            int thumbnailWidth, int thumbnailHeight) {
            this.videoUrl = videoUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.thumbnailWidth = thumbnailWidth;
            this.thumbnailHeight = thumbnailHeight;
        }

        @Override
        public String toString() {
            return "Width = " + thumbnailWidth + " height = " + thumbnailHeight +
                    " thumbnailUrl = " + thumbnailUrl + " videoUrl = " + videoUrl;
        }
    }


    /**
     * Two passes: first the smallest size whose thumbnail is at least the desired size on both
     * axes, then the smallest that meets either axis. Example: wanting 300×200 with small 320×180
     * and medium 640×360 picks medium; with only small, the second pass picks it. It returns null
     * when no thumbnail with a url and positive size meets either axis.
     */
    public PlaylistInfo getPlaylistInfo(int desireWidth, int desireHeight) {

        Logger.d(getClass().getSimpleName(), "getPlaylistInfo(" + desireWidth + ", " + desireHeight + ")");

        for (VideoSize videoSize : videoModels.keySet()) {

            VideoModel thumbnailModel = getVideoModel(videoSize,
                    VideoModel.VideoFormat.thumbnail);

            if (thumbnailModel != null && thumbnailModel.url != null && thumbnailModel.width > 0
                    && thumbnailModel.height > 0) {
                Logger.d(getClass().getSimpleName(), "getPlaylistInfo thumbnailModel = " +
                       thumbnailModel.toString());
                if (thumbnailModel.width >= desireWidth
                        && thumbnailModel.height >= desireHeight) {

                    String thumbnailUrl = thumbnailModel.url;
                    int thumbnailHeight = thumbnailModel.height;
                    int thumbnailWidth = thumbnailModel.width;

                    VideoModel videoModel = getVideoModel(videoSize,
                            VideoModel.VideoFormat.mp4);
                    // The same size must also have an mp4 rendition, because getVideoModel returns
                    // null when it does not.
                    String videoUrl = videoModel.url;
                    return new PlaylistInfo(videoUrl, thumbnailUrl, thumbnailWidth,
                            thumbnailHeight);
                }
            }
        }

        // No size covers both dimensions; accept one that covers at least one of them
        for (VideoSize videoSize : videoModels.keySet()) {

            VideoModel thumbnailModel = getVideoModel(videoSize,
                    VideoModel.VideoFormat.thumbnail);

            if (thumbnailModel != null && thumbnailModel.url != null && thumbnailModel.width > 0
                    && thumbnailModel.height > 0
                    && (thumbnailModel.width >= desireWidth
                        || thumbnailModel.height >= desireHeight)) {

                String thumbnailUrl = thumbnailModel.url;
                int thumbnailHeight = thumbnailModel.height;
                int thumbnailWidth = thumbnailModel.width;

                VideoModel videoModel = getVideoModel(videoSize,
                        VideoModel.VideoFormat.mp4);
                String videoUrl = videoModel.url;
                return new PlaylistInfo(videoUrl, thumbnailUrl, thumbnailWidth,
                        thumbnailHeight);
            }
        }
        return null;
    }
}
