/*
 * Shows one horizontal card per widget, with each card's title and the small thumbnail of its
 * first playlist loaded through the image loader shared by ScanShopDataService. The adapter and
 * its view holders share the same widget list, so a tap looks its widget up by the holder's
 * current adapter position. A tap on the play icon sends the first playlist to the scan event
 * listener when one was given. Without a listener, it opens VideoActivity with that playlist's
 * first mp4 URL and the widget, playlist, catalog and page ids.
 */
package com.dradenia.syndeca.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dradenia.syndeca.R;
import com.dradenia.syndeca.SyndecaScanShop;
import com.dradenia.syndeca.activity.VideoActivity;
import com.dradenia.syndeca.interfaces.ScanEventListener;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PlaylistModel;
import com.dradenia.syndeca.model.VideoModel;
import com.dradenia.syndeca.model.WidgetModel;
import com.dradenia.syndeca.service.ScanShopDataService;
import com.dradenia.syndeca.util.DeviceDisplay;
import com.dradenia.syndeca.util.Logger;

import java.util.List;

public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.WidgetViewHolder> {

    private final Context mContext;
    private final String mCatalogId;
    private final String mPageId;
    private final List<WidgetModel> mWidgetModels;
    private ScanEventListener mScanEventListener;

    public WidgetAdapter(Context context, String catalogId, String pageId, List<WidgetModel> widgetModels, ScanEventListener scanEventListener) {
        mContext = context;
        mCatalogId = catalogId;
        mPageId = pageId;
        mWidgetModels = widgetModels;
        mScanEventListener = scanEventListener;
    }


    /**
     * Scans the list in order and returns the first widget whose ID matches the element's widgetID
     * ignoring case, so "AB12" matches "ab12". Returns null when the list is null or nothing
     * matches, and logs every comparison made.
     */
    public WidgetModel getWidgetModel(ElementModel elementModel)
    {
        if (mWidgetModels != null) {
            for (WidgetModel widgetModel : mWidgetModels) {
                Logger.d(this.getClass().getSimpleName(), "getWidgetModel widget id = " + widgetModel.ID + " element widgetID = " + elementModel.widgetID);
                if (widgetModel.ID.equalsIgnoreCase(elementModel.widgetID)) {
                    return widgetModel;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so RecyclerView never asks this adapter to create or
        // bind a holder, and the unguarded list reads below are not reached.
        return mWidgetModels == null ? 0 : mWidgetModels.size();
    }

    @Override
    public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_list_items, parent, false);
        // The width comes from DeviceDisplay using a base of 160 and the total item count. Below
        // 150 the layout's own width is kept, otherwise the card gets that width in dp converted
        // to pixels.
        int widthDp = DeviceDisplay.getViewWidth(mContext, 160, mWidgetModels.size());
        if (widthDp >= 150) {
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(DeviceDisplay.convertDpToPixels(mContext, widthDp), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
        }
        return new WidgetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WidgetViewHolder holder, final int position) {
        final WidgetModel widgetModel = mWidgetModels.get(position);
        holder.mVideoTitleTextView.setText(widgetModel.title);

        // Each widget must have at least one playlist, and only the first one's small thumbnail is
        // shown.
        String videoThumbUrl = widgetModel.playListModels.get(0).getVideoModel(PlaylistModel.VideoSize.small, VideoModel.VideoFormat.thumbnail).url;

        // Setting the URL on every bind replaces the image a recycled holder showed for an earlier
        // widget.
        holder.background.setImageUrl(videoThumbUrl, ScanShopDataService.getInstance(mContext).getImageLoader());
    }

    /**
     * Only the play icon gets this listener, so tapping elsewhere on the card does nothing.
     */
    public class WidgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mVideoTitleTextView;
        NetworkImageView background;

        public WidgetViewHolder(View itemView) {
            super(itemView);
            mVideoTitleTextView = (TextView) itemView.findViewById(R.id.textview_video_title);
            background = (NetworkImageView) itemView.findViewById(R.id.imageview_video_background);
            ImageView playImageView = (ImageView) itemView.findViewById(R.id.video_play);
            playImageView.setOnClickListener(WidgetViewHolder.this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the position at tap time, which stays correct if items
            // moved after this holder was bound.
            WidgetModel model = mWidgetModels.get(getAdapterPosition());
            final PlaylistModel playlistModel = model.playListModels.get(0);
            // A supplied listener takes over completely, and in that case no activity is started
            // here.
            if (mScanEventListener == null) {
                Intent intent = new Intent(mContext, VideoActivity.class);

                // take the first size that has an mp4 video
                VideoModel videoModel = playlistModel.getFirstVideoModel(VideoModel.VideoFormat.mp4);

                // If no size of the first playlist has an mp4, the tap is silently ignored.
                if(videoModel != null) {
                    final String url = videoModel.url;
                    // VideoActivity receives the stream URL together with the ids of the playlist,
                    // widget, catalog and page.
                    intent.putExtra("url", url);
                    intent.putExtra("playlistId", playlistModel.ID);
                    intent.putExtra("widgetId", model.ID);
                    intent.putExtra("catalogId", mCatalogId);
                    intent.putExtra("pageId", mPageId);

                    mContext.startActivity(intent);
                }
            } else {
                mScanEventListener.onItemsSelected(SyndecaScanShop.ScanShopListener.TYPE_PLAYLIST, playlistModel);
            }
        }
    }
}
