package com.galdafen.cropvideos.purchase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.galdafen.cropvideos.R;
import com.galdafen.cropvideos.utils.CustomLinearLayoutManager;

/**
 * One ExoPlayer and one PlayerView are shared by all items. The view is moved into the
 * playerContainer of the item that should play, and every other item shows its thumbnail. The
 * layout manager must be a CustomLinearLayoutManager because it is cast without a check, and
 * setResArray must be called before playback starts.
 */
public class VideoPlayerRecyclerView extends RecyclerView {


    // variable
    private ImageView thumbnail;
    private FrameLayout playerContainer;
    private PlayerView playerView;
    private boolean playerAttached;
    private ExoPlayer player;
    private View currentItemView;
    private Context appContext;

    /**
     * -1 means no item is playing. Since -1 never matches a real position, the next update always
     * loads media.
     */
    private int playingPosition = -1;

    public VideoPlayerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPlayer(context);
    }

    /*
     *
     * initializing player and adding call back functions
     * Adding scroll listener to get changed position and set video playlist at the position
     * adding player event callback to show the player view when ready and scroll on when playback ends
     *
     */
    private void initPlayer(Context context) {

        appContext = context.getApplicationContext();
        playerView = new PlayerView(this.appContext);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        player = new ExoPlayer.Builder(context).build();
        playerView.setUseController(false);
        playerView.setPlayer(player);


        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {


                    // Switching waits 500 ms after the scroll settles. Each idle state posts its
                    // own delayed update; repeated updates stop early once the position matches.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> hideThumbnailAndUpdate(), 500);
                }

            }

            private void hideThumbnailAndUpdate(){
                if (thumbnail != null && ((CustomLinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() + 1 != playingPosition) {
                    // show the old thumbnail
                    thumbnail.setVisibility(VISIBLE);
                }

                // remove the playerView from the old item and move playback to the next item
                updatePlaybackPosition(false);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // detach the player view from the RecyclerView item and reset the player
                if (currentItemView != null && currentItemView.equals(view)) {
                    // Only the item that holds the player is affected, so other items scrolling
                    // off leave playback alone.
                    resetPlayer();
                }
            }
        });



        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int state) {
                switch (state) {
                    case Player.STATE_BUFFERING:
                        break;
                    case Player.STATE_READY:
                        // STATE_READY can be reported more than once per item. Adding a view that
                        // already has a parent throws, so the flag limits this to a single attach.
                        if (!playerAttached) {
                            // show the player view by attaching it to the RecyclerView item
                            showPlayerView();
                        }
                        break;
                    case Player.STATE_ENDED:
                        CustomLinearLayoutManager customLinearLayoutManager = (CustomLinearLayoutManager) getLayoutManager();
                        int findFirstVisibleItemPosition = customLinearLayoutManager.findFirstVisibleItemPosition();
                        // Scrolls toward the item two past the first visible one (first visible 3
                        // → 5). When the scroll goes idle, the listener above picks the item to
                        // play next.
                        getLayoutManager().smoothScrollToPosition(VideoPlayerRecyclerView.this, null,  findFirstVisibleItemPosition + 2);
                        // Playback stays paused until setMediaSourceAndPrepare turns it on for the
                        // next item.
                        player.setPlayWhenReady(false);
                }
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }
        });

        // Posted so it runs after the first layout, when the layout manager has children to
        // report.
        post(()->{
            refreshPlaybackOnLayout();
        });
    }

    // Function to refresh the playback on layout
    private void refreshPlaybackOnLayout() {
        // Update the playback position based on the first visible item in the layout manager
        updatePlaybackPosition(true);
    }

    // Function to detach the player view from the rv item
    private void detachPlayerView(PlayerView playerView) {
        ViewGroup parent = (ViewGroup) playerView.getParent();
        if (parent == null) {
            return; // The view is not attached to anything
        }

        int index = parent.indexOfChild(playerView);
        if (index >= 0) {
            parent.removeViewAt(index);
            playerAttached = false;
            if(currentItemView != null) {
                // remove the click listener of the current item
                currentItemView.setOnClickListener(null);
            }
        }
    }

    // Function to reset the player when item is scrolled out of view
    private void resetPlayer() {
        // Nothing is reset unless the view is attached. Setting playingPosition to -1 lets the
        // same position load again when it returns.
        if (playerAttached) {
            // Detach the player view from the RecyclerView item
            detachPlayerView(playerView);
            playingPosition = -1;
            playerView.setVisibility(INVISIBLE);
            thumbnail.setVisibility(VISIBLE);
        }
    }

    private void setMediaSourceAndPrepare(int position){
        if (player == null)
            return;
        // Wraps the unbounded adapter position onto the resources the same way ImageAdapter does,
        // e.g. 7 % 3 → 1. An empty or unset array throws here, outside the try.
        int absolutePosition = position % resArray.length;
        try {
            MediaItem.Builder builder = new MediaItem.Builder();
            MediaItem mediaItem = builder.setUri(RawResourceDataSource.buildRawResourceUri(resArray[absolutePosition])).build();
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    public void showPlayerView() {
        // playerContainer and thumbnail come from the last successful updatePlaybackPosition and
        // must be set before this runs.
        playerContainer.addView(playerView);
        playerAttached = true;
        playerView.requestFocus();
        playerView.setVisibility(VISIBLE);


        // The 1 ms fades make the swap immediate. The thumbnail's alpha is put back to 1 so it
        // shows fully when made visible again.
        thumbnail.animate()
                .alpha(0f)
                .setDuration(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        thumbnail.setVisibility(INVISIBLE);
                        thumbnail.setAlpha(1f);
                    }
                });

        playerView.setAlpha(0.0f);
        playerView.animate()
                .alpha(1f)
                .setDuration(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        playerView.setVisibility(VISIBLE);

                    }
                });
    }


    // method to update the playback
    public void updatePlaybackPosition(boolean onLayout) {
        // Update the video playback position based on the currently visible item in the RecyclerView
        CustomLinearLayoutManager customLinearLayoutManager = (CustomLinearLayoutManager) getLayoutManager();
        int targetPosition = customLinearLayoutManager.findFirstVisibleItemPosition();

        if (!onLayout) {
            // After a scroll, the item after the first visible one plays; on the first layout, the
            // first visible item plays. For example, with first visible 3, item 4 plays after a
            // scroll.
            targetPosition = targetPosition + 1;
        }

        // The same item keeps its current playback instead of being reloaded.
        if (targetPosition == playingPosition)
            return;

        playingPosition = targetPosition;

        // return if there is no player view
        if (playerView == null)
            return;

        playerView.setVisibility(INVISIBLE);

        // remove the player view from the rv
        detachPlayerView(playerView);

        // getChildAt takes an index among attached children, not an adapter position. So
        // playingPosition 4 with first visible 3 gives child 1, and an index past the last child
        // gives null.
        View currentView = getChildAt(this.playingPosition - ((CustomLinearLayoutManager) this.getLayoutManager()).findFirstVisibleItemPosition());

        if (currentView == null) {
            // no item at the target position
            playingPosition = -1;
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            return;
        }

        // find the views of current item to start the playback
        ImageViewHolder viewHolder = (ImageViewHolder) currentView.getTag();
        // The tag is set in bind, so an unbound view has none. Resetting to -1 lets the next
        // update try this position again.
        if (viewHolder == null) {
            playingPosition = -1;
            return;
        }
        // assigning playerContainer of current item
        this.thumbnail = viewHolder.thumbnail;
        this.playerContainer = viewHolder.itemView.findViewById(R.id.playerContainer);
        this.currentItemView = viewHolder.itemView;
        // loading media source


        playerView.setPlayer(player);
        // When player has been released, this returns without loading anything.
        setMediaSourceAndPrepare(targetPosition);

    }


    /**
     * After this call player is null, and later updates attach no media.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;

        }
        currentItemView = null;

    }


    private int[] resArray;

    public void setResArray(int[] resArray) {
        this.resArray = resArray;
    }
}
