package com.galdafen.cropvideos.view.scrubber;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.exoplayer.ExoPlayer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.media5.VideoEditSession;
import listener.AnimationListener;

/**
 * The timeline under a preview: a strip of frames of the kept part of the clip and a thumb that
 * moves with playback. The bar shows "trim" (start to end), "cut" (all but start to end) or the
 * whole clip; its time runs from 0 over the kept length, and the player's time is mapped onto it.
 * Dragging the thumb pauses and seeks the player; startProgress/stopProgress play and pause it
 * with the thumb running along.
 */
public class VideoScrubBar extends FrameLayout {

    public interface ScrubListener {
        void start();

        void progress(long ms, boolean fromUser);

        void stop();
    }

    private static final int FRAME_COUNT = 8;

    private final LinearLayout frameContainer;
    public final View thumb;
    public ObjectAnimator animator;
    /**
     * The player time the last drag sought to, until the bar plays on from it.
     */
    public Long pendingPosition;
    public boolean isScrolling;

    private ExoPlayer player;
    private ScrubListener scrubListener;
    private AnimationListener animationListener;
    private String type = "";
    private long duration, cutStart, cutEnd;

    public VideoScrubBar(Context context) {
        this(context, null);
    }

    public VideoScrubBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameContainer = new LinearLayout(context);
        frameContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(frameContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        thumb = new View(context);
        thumb.setBackgroundColor(Color.WHITE);
        thumb.setElevation(10);
        int thumbWidth = (int) (3 * getResources().getDisplayMetrics().density);
        addView(thumb, new LayoutParams(Math.max(thumbWidth, 1), LayoutParams.MATCH_PARENT));
    }

    public void setMediaPlayer(ExoPlayer player) {
        this.player = player;
    }

    public void setOnSeekBarChangeListener(ScrubListener listener) {
        this.scrubListener = listener;
    }

    public void setOnAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    /**
     * Takes the session's range as "trim", "cut" or whole ("") and fills the strip with frames
     * of it.
     */
    public void setBitmap(String type) {
        VideoEditSession session = VideoEditSession.getInstance();
        this.type = type;
        duration = session.getDurationValue();
        cutStart = session.getStartTime();
        cutEnd = session.getEndTime();
        frameContainer.removeAllViews();
        Uri source = session.getSourceUri();
        long length = getLength();
        for (int i = 0; i < FRAME_COUNT; i++) {
            ImageView frame = new ImageView(getContext());
            frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frameContainer.addView(frame, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            if (source == null) continue;
            long frameTime = toPlayerTime(length * (2L * i + 1) / (2L * FRAME_COUNT));
            Glide.with(getContext()).asBitmap().load(source)
                    .apply(RequestOptions.frameOf(frameTime * 1000).override(160))
                    .into(frame);
        }
    }

    /**
     * Length of the kept part in ms.
     */
    private long getLength() {
        if (type.equals("trim")) return cutEnd - cutStart;
        if (type.equals("cut")) return duration - (cutEnd - cutStart);
        return duration;
    }

    private long toPlayerTime(long barTime) {
        if (type.equals("trim")) return cutStart + barTime;
        if (type.equals("cut") && barTime >= cutStart) return barTime + (cutEnd - cutStart);
        return barTime;
    }

    private long toBarTime(long playerTime) {
        long time = playerTime;
        if (type.equals("trim")) {
            time = playerTime - cutStart;
        } else if (type.equals("cut") && playerTime >= cutStart) {
            time = playerTime < cutEnd ? cutStart : playerTime - (cutEnd - cutStart);
        }
        return Math.max(0, Math.min(time, getLength()));
    }

    private float track() {
        return Math.max(getWidth() - thumb.getWidth(), 1);
    }

    private float xOf(long barTime) {
        long length = getLength();
        return length <= 0 ? 0 : track() * barTime / length;
    }

    private long timeOf(float x) {
        return (long) (getLength() * Math.max(0, Math.min(x, track())) / track());
    }

    /**
     * The bar time of the thumb, in ms from the start of the kept part.
     */
    public long getProgress() {
        return timeOf(thumb.getX());
    }

    /**
     * Puts the thumb at the given player time and seeks the player there.
     */
    public void setThumbPosition(long playerTime) {
        thumb.setX(xOf(toBarTime(playerTime)));
        if (player != null) {
            player.seekTo(playerTime);
        }
    }

    /**
     * Plays from the thumb (from the start when it is at the end) with the thumb running to the
     * end, where playback stops and the animation listener hears of it.
     */
    public void startProgress() {
        if (player == null) return;
        stopAnimator();
        long length = getLength();
        long from = pendingPosition != null ? toBarTime(pendingPosition) : toBarTime(player.getCurrentPosition());
        pendingPosition = null;
        if (from >= length) {
            from = 0;
        }
        player.seekTo(toPlayerTime(from));
        thumb.setX(xOf(from));
        animator = ObjectAnimator.ofFloat(thumb, "x", xOf(from), xOf(length));
        animator.setDuration(Math.max(length - from, 0));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // In cut mode the player jumps over the removed part.
            if (player != null && type.equals("cut")) {
                long position = player.getCurrentPosition();
                if (position >= cutStart && position < cutEnd) {
                    player.seekTo(cutEnd);
                }
            }
            if (scrubListener != null) {
                scrubListener.progress(getProgress(), false);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationStart(Animator animation) {
                player.setPlayWhenReady(true);
                if (animationListener != null) animationListener.onAnimationStart();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) return;
                if (player != null) {
                    player.setPlayWhenReady(false);
                    player.seekTo(toPlayerTime(0));
                }
                thumb.setX(0);
                if (animationListener != null) animationListener.onAnimationEnd();
            }
        });
        animator.start();
    }

    /**
     * Pauses the player and stops the thumb where it is.
     */
    public void stopProgress() {
        stopAnimator();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void stopAnimator() {
        if (animator != null) {
            ObjectAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - thumb.getWidth() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isScrolling = true;
                if (scrubListener != null) scrubListener.start();
                stopProgress();
                seekTo(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isScrolling = false;
                if (scrubListener != null) scrubListener.stop();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void seekTo(float x) {
        long barTime = timeOf(x);
        thumb.setX(xOf(barTime));
        pendingPosition = toPlayerTime(barTime);
        if (player != null) {
            player.seekTo(pendingPosition);
        }
        if (scrubListener != null) scrubListener.progress(barTime, true);
    }
}
