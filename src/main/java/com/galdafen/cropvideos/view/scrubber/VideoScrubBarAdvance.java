package com.galdafen.cropvideos.view.scrubber;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The trim/cut bar of the Advance tab: the track of VideoScrubBarSimple made ZOOM times as long,
 * scrolled under the middle of the view so that the cursor stays there. Dragging scrolls the track
 * and seeks; the handles are not dragged but put at the cursor (updateStartHandle /
 * updateEndHandle, then refreshStartHandle / refreshEndHandle).
 */
public class VideoScrubBarAdvance extends VideoScrubBarSimple {

    private static final int ZOOM = 4;

    /**
     * The scroll positions (getScrollX) at which the cursor meets the start and the end handle.
     */
    public float startLimit, endLimit;

    private float lastTouchX;

    public VideoScrubBarAdvance(Context context, AttributeSet attrs) {
        super(context, attrs);
        zoom = ZOOM;
        touchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastTouchX = event.getX();
                if (progressListener != null) progressListener.onDragStart();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && player != null) {
                // Dragging right pulls earlier parts of the track under the middle.
                float x = cursor.getX() + cursor.getWidth() / 2f - (event.getX() - lastTouchX);
                lastTouchX = event.getX();
                if (x < sideMargin) x = sideMargin;
                if (x > totalWidth - sideMargin) x = totalWidth - sideMargin;
                seekWithListener((int) (player.getDuration() * (x - sideMargin) / trackWidth), cursor);
                cursor.setX(x - cursor.getWidth() / 2f);
                followCursor();
                animator = null;
                if (progressListener != null) progressListener.onCursorMove();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (progressListener != null) progressListener.onDragEnd();
                animator = null;
            }
            return true;
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        startLimit = scrollFor(startHandle.getX() + sideMargin);
        endLimit = scrollFor(endHandle.getX());
        followCursor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // RelativeLayout caps a child at its own width: the strip is measured at the whole track.
        if (frameContainer != null) {
            frameContainer.measure(MeasureSpec.makeMeasureSpec(trackWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frameContainer.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (frameContainer != null) {
            frameContainer.layout(sideMargin, frameContainer.getTop(), sideMargin + trackWidth, frameContainer.getBottom());
        }
    }

    @Override
    public void computeScroll() {
        // Runs before each draw, so the track follows the cursor while it plays; the listener is
        // told of the move as on a drag.
        int scrollX = getScrollX();
        followCursor();
        if (getScrollX() != scrollX && progressListener != null) progressListener.onCursorMove();
    }

    private float scrollFor(float trackX) {
        return trackX - getWidth() / 2f;
    }

    private void followCursor() {
        if (cursor != null) scrollTo(Math.round(scrollFor(cursor.getX() + cursor.getWidth() / 2f)), 0);
    }

    @Override
    public void updateStartHandle() {
        super.updateStartHandle();
        startLimit = scrollFor(startHandle.getX() + sideMargin);
    }

    @Override
    public void updateEndHandle() {
        super.updateEndHandle();
        endLimit = scrollFor(endHandle.getX());
    }

    /**
     * Redraws the moved start handle and lets the screen weigh the set buttons again.
     */
    public void refreshStartHandle() {
        invalidate();
        if (progressListener != null) progressListener.onCursorMove();
    }

    public void refreshEndHandle() {
        invalidate();
        if (progressListener != null) progressListener.onCursorMove();
    }

    @Override
    public void updateThumb() {
        super.updateThumb();
        followCursor();
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        followCursor();
    }

    /**
     * Puts the cursor at a player time in milliseconds.
     */
    public void setThumbPosition(long position) {
        cursor.setX(sideMargin + trackWidth * position / (float) player.getDuration() - cursor.getWidth() / 2f);
        thumbPosition = position;
        followCursor();
    }
}
