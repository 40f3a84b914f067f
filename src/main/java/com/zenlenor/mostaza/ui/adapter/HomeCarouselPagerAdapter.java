/*
 * Pager adapter for home items. Each page is inflated once, stored in viewsListCache by position
 * and re-added on later instantiateItem calls. A page shows a bundled drawable named "h" plus the
 * item id if one exists, otherwise an image loaded with Glide. Items with a video URL also show a
 * play button that swaps the image for a VideoView. The page being played is tracked in the
 * mCurrent fields and isPlayingVideo, so stopVideo and the completion listener can restore its
 * image and play button. The completion listener also calls VideoCallback.onFinish. mustPlayVideo
 * starts playback by clicking the play button stored for a position.
 */
package com.zenlenor.mostaza.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zenlenor.mostaza.R;
import com.zenlenor.mostaza.dto.HomeItemDTO;

import java.util.HashMap;
import java.util.List;

public class HomeCarouselPagerAdapter extends PagerAdapter {

    private Context context;
    private List<HomeItemDTO> homeItemList;
    /**
     * Pages are never evicted: destroyItem only detaches them. A page rebuilt at a position
     * therefore keeps its views, listeners and video state.
     */
    private HashMap<Integer, ViewGroup> viewsListCache;
    private VideoView mCurrentVideoView;
    private ImageView mCurrentPlay;
    private ImageView mCurrentImageView;
    private VideoCallback videoCallback;
    /**
     * Set to true when a play button is clicked. Reset to false on completion or by stopVideo.
     */
    private boolean isPlayingVideo = false;
    private boolean isActiveAgain = false;
    /**
     * Each play button is stored by position, even for pages without video. mustPlayVideo checks
     * the item's video URL before clicking.
     */
    private HashMap<Integer, ImageView> mPlayArray = new HashMap<>();

    @Override
    public int getCount() {
        return homeItemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        // instantiateItem returns the page layout itself as the key object, so identity comparison
        // is enough here.
        return view == object;
    }

    public HomeCarouselPagerAdapter(final Context context, List<HomeItemDTO> homeItemList, VideoCallback videoCallback) {
        this.context = context;
        this.homeItemList = homeItemList;
        viewsListCache = new HashMap<>();
        this.videoCallback = videoCallback;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, final int position) {

        ViewGroup layout;
        // A cached layout has no parent at this point because destroyItem removed it from the
        // container, so addView below can re-attach it.
        if (!viewsListCache.containsKey(position)) {

            final HomeItemDTO homeItemDTO = homeItemList.get(position);

            layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.item_home, collection, false);

            if (homeItemDTO.getContentUrl() != null) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Items with a video are handled by the play button
                        if (homeItemDTO.getVideoUrl() == null || homeItemDTO.getVideoUrl().isEmpty()) {
                            // Opening the content URL is wrapped so that a failure to launch, for
                            // example no app able to handle the URI, is ignored and the tap does
                            // nothing.
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homeItemDTO.getContentUrl()));
                                context.startActivity(browserIntent);
                            } catch (Exception e) {
                            }
                        }

                    }
                });
            }
            final ImageView imageView = layout.findViewById(R.id.homeitem_imageurl);

            // getIdentifier returns 0 when no resource matches. For example, an item with id 7
            // looks up a drawable named h7. If neither a drawable nor an image URL exists, the
            // image keeps whatever the layout defines.
            int drawableId = context.getResources().getIdentifier(("h" + homeItemDTO.getId()), "drawable", context.getPackageName());
            if (drawableId != 0) { // the resource exists...
                imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableId));
            } else if (homeItemDTO.getImage1Url() != null) {
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.beneficios_vacio);
                Glide.with(context)
                        .load(homeItemDTO.getImage1Url())
                        .apply(requestOptions.fitCenter().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .skipMemoryCache(true))
                        .into(imageView);
            }
            imageView.setVisibility(View.VISIBLE);

            // Video, play button and progress start hidden on every page and are shown only by the
            // video checks and the play click.
            final VideoView mVideoView = layout.findViewById(R.id.mVideoView);
            mVideoView.setVisibility(View.GONE);
            final ImageView mPlay = layout.findViewById(R.id.mPlay);
            mPlay.setVisibility(View.GONE);
            final View mProgress = layout.findViewById(R.id.mProgress);
            mProgress.setVisibility(View.GONE);

            // Keyed by position, whatever order the pages are built in, for mustPlayVideo.
            mPlayArray.put(position, mPlay);

            if (homeItemDTO.getVideoUrl() != null && !homeItemDTO.getVideoUrl().isEmpty()) {
                mPlay.setVisibility(View.VISIBLE);
                // Setting the path prepares the source only. Playback begins in the play button's
                // click handler.
                mVideoView.setVideoPath(homeItemDTO.getVideoUrl());
            }

            // Clears the current-video tracking so that a later stopVideo does not act on a
            // finished page, then shows the image and play button again.
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    isActiveAgain = false;
                    mCurrentVideoView = null;
                    mCurrentPlay = null;
                    mCurrentImageView = null;
                    imageView.setVisibility(View.VISIBLE);
                    mPlay.setVisibility(View.VISIBLE);
                    isPlayingVideo = false;

                    videoCallback.onFinish();
                }
            });

            // The progress view is shown on play and hidden when the first frame renders or
            // buffering ends. Returning true marks those two events as handled.
            mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        mProgress.setVisibility(View.GONE);
                        return true;
                    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                        mProgress.setVisibility(View.GONE);
                        return true;
                    }
                    return false;
                }
            });

            // The VideoView is made visible before start() so it has a surface to draw into, and
            // the progress view stays up until onInfo hides it.
            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentVideoView = mVideoView;
                    mCurrentPlay = mPlay;
                    mCurrentImageView = imageView;
                    isPlayingVideo = true;
                    isActiveAgain = true;

                    mPlay.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.VISIBLE);
                    mVideoView.start();
                }
            });

            viewsListCache.put(position, layout);
        } else {
            layout = viewsListCache.get(position);
        }

        collection.addView(layout);
        return layout;
    }

    public boolean isPlayingVideo() {
        return isPlayingVideo;
    }

    /**
     * The flag is cleared even when nothing is playing. The views are restored only when a video
     * was started and has not completed.
     */
    public void stopVideo() {
        isPlayingVideo = false;
        if (mCurrentVideoView != null) {
            mCurrentVideoView.stopPlayback();
            mCurrentVideoView.setVisibility(View.GONE);
            mCurrentPlay.setVisibility(View.VISIBLE);
            mCurrentImageView.setVisibility(View.VISIBLE);
        }
    }

    public interface VideoCallback {
        public void onFinish();
    }

    /**
     * Plays the video at pos by simulating a tap on its play button. It does nothing for an empty
     * list, an out-of-range pos or a page that was never built.
     */
    public void mustPlayVideo(int pos) {
        if (homeItemList == null || homeItemList.isEmpty() || pos >= homeItemList.size())
            return;
        HomeItemDTO homeItemDTO = homeItemList.get(pos);
        if (homeItemDTO.getVideoUrl() != null && !homeItemDTO.getVideoUrl().isEmpty() && mPlayArray.containsKey(pos)) {
            // performClick runs the same listener as a real tap, so the current-video fields and
            // visibilities update exactly as for a user click.
            mPlayArray.get(pos).performClick();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position,
                            @NonNull Object view) {

        // Only detaches the page. The instance stays in viewsListCache for reuse.
        container.removeView((View) view);
    }

}
