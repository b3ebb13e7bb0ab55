package com.galdafen.cropvideos.view.scrubber;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.common.Player;

import com.galdafen.cropvideos.R;

import app.media5.VideoEditSession;
import app.scrubber.VideoScrubProgressListener;

/**
 * The music row of the editor: the audio track drawn as long as the view is wide, scrolling under
 * the view's centre, which marks the video's position (a scroll of the view's width is the whole
 * video). updateProgress follows the video player; a drag seeks the video player and reports
 * onScrubStart, onScrubPosition and onScrubEnd.
 */
public class AudioScrubBarAdvance extends HorizontalScrollView {

    private final LinearLayout strip;
    private final ImageView track;
    private Player player;
    private VideoScrubProgressListener progressListener;
    private boolean scrubbing;

    public AudioScrubBarAdvance(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        track = new ImageView(context);
        track.setImageResource(R.drawable.ic_audio_track);
        track.setScaleType(ImageView.ScaleType.FIT_XY);
        strip.addView(track, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Half a view of room on each side, so the track's start and end can reach the centre.
        strip.setPadding(w / 2, 0, w / 2, 0);
        track.getLayoutParams().width = w;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMediaPlayer(Player player) {
        this.player = player;
    }

    /**
     * The video's whole length, as the editor's VideoScrubBar takes it; 0 without a player.
     */
    private long getDuration() {
        return player == null ? 0 : VideoEditSession.getInstance().getDurationValue();
    }

    /**
     * Scrolls to the video player's position, unless the user is scrubbing.
     */
    public void updateProgress() {
        if (scrubbing || getDuration() == 0) return;
        scrollTo((int) (player.getCurrentPosition() * getWidth() / getDuration()), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scrubbing = true;
            if (progressListener != null) progressListener.onScrubStart();
        }
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            scrubbing = false;
            if (progressListener != null) progressListener.onScrubEnd();
        }
        return handled;
    }

    /**
     * The bar stops where the finger leaves it, so the video stays where it was scrubbed to.
     */
    @Override
    public void fling(int velocityX) {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        if (!scrubbing || getDuration() == 0 || getWidth() == 0) return;
        long position = Math.min(getDuration(), l * getDuration() / getWidth());
        player.seekTo(position);
        if (progressListener != null) progressListener.onScrubPosition(position);
    }

    public void setOnProgressChangeListener(VideoScrubProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
