/*
 * Shows an audio track image with two draggable handles that pick a start and an end position, and
 * dims the parts outside them. onSizeChanged rebuilds every child in a fixed order (image row,
 * start handle, end handle, left overlay, right overlay), places the handles from the shared
 * VideoEditSession trim values and installs the touch listener. On a press, handleTouch picks a
 * handle. On each move it clamps that handle, turns its x into a position scaled by duration,
 * notifies the ProgressCallbacks and calls updateOverlays to resize the dim areas. setDuration and
 * setOnProgressChangeListener need to be called before the first drag.
 */
package com.galdafen.cropvideos.view.scrubber;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.galdafen.cropvideos.R;

import app.scrubber.ProgressCallbacks;

import app.media5.VideoEditSession;
import app.media5.VideoUtils;

public class AudioScrubBarSimple extends RelativeLayout {

    public View startHandle;
    public View endHandle;

    private View leftOverlay;
    private View rightOverlay;
    /**
     * The handle being dragged. It is set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL, so a drag keeps its handle even when the finger passes the other one.
     */
    private View activeHandle;

    /**
     * These hold positions in the same units as duration. They start from the session's audio
     * start and end in onSizeChanged, and then follow the handles while dragging.
     */
    private long startPosition;
    private long endPosition;

    public LinearLayout container;


    private ProgressCallbacks progressListener;

    /**
     * Total length spread over the track width. While it is zero, every dragged handle maps to
     * position 0.
     */
    private long duration;

    private int viewWidth;
    /**
     * Pixel width of one handle. The usable track is viewWidth minus two handle widths, so the end
     * handle sits one handle width to the right of the same position's start x.
     */
    private int handleWidth;


    public AudioScrubBarSimple(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * The left overlay covers from the left edge up to the start handle's x. The right overlay
     * starts at the end handle's x and extends past the right edge.
     */
    private void updateOverlays() {
        leftOverlay.setTranslationX(VideoUtils.dpToPx(getContext(), 0));

        leftOverlay.getLayoutParams().width = Math.round(startHandle.getX()) - VideoUtils.dpToPx(getContext(), 0);
        rightOverlay.setTranslationX(endHandle.getX());
        rightOverlay.getLayoutParams().width = Math.round(viewWidth - endHandle.getX()) + VideoUtils.dpToPx(getContext(), handleWidth);

        // Changing layout param widths has no effect until a layout pass. The request is posted to
        // the main looper so it runs after the current touch or size callback.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(this::requestLayout);
    }

    private boolean handleTouch(int viewWidth, View view, MotionEvent event) {

        final int MARGING = 8;
        // Touch x is shifted left by 8 pixels before it is compared with the handle positions.
        float x = event.getX() - MARGING; // Adjust for padding
        // Children 1 and 2 are the start and end handles because onSizeChanged adds them right
        // after the container.
        float leftHandleX = getChildAt(1).getX();
        float rightHandleX = getChildAt(2).getX();


        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (activeHandle == null) {
                // A press selects the start handle if it lands within one handle width of it.
                // Otherwise it selects the end handle under the same test, so the start handle
                // wins where both are in range.
                if (Math.abs(leftHandleX - x) < startHandle.getWidth()) {
                    activeHandle = getChildAt(1);
                } else if (Math.abs(rightHandleX - x) < endHandle.getWidth()) {
                    activeHandle = getChildAt(2);
                }
            }
        }


        if (event.getAction() == MotionEvent.ACTION_MOVE && activeHandle != null) {

            // progressListener is called here without a check, so it must be set before any drag.
            progressListener.onTouchStarted();


            if (activeHandle == getChildAt(1)) {
                /*Start Handle*/
                // You can adjust these constraints based on your margins
                if (x > rightHandleX - handleWidth) {
                    x = rightHandleX - handleWidth;
                }
                if (x <= 0) {
                    x = 0;
                }
                // For example, viewWidth 1000 and handleWidth 20 give a track of 960. With
                // duration 60000, x = 480 maps to floor(480 * 60000 / 960) = 30000.
                startPosition = (long) Math.floor(((float) x * duration) / (viewWidth - (handleWidth * 2)));

                // When start and end format to the same text, start is pulled back by 1000 to keep
                // the two labels apart.
                if (VideoUtils.formatDuration(startPosition).equals(VideoUtils.formatDuration(endPosition)) && startPosition >= 1)
                    startPosition -= 1000f;

                progressListener.onStartMoved();
                activeHandle.setX(x);
                updateOverlays();
            } else if (activeHandle == getChildAt(2)) {
                /*End Handle*/
                if (x < leftHandleX + handleWidth) {
                    x = leftHandleX + handleWidth;
                }
                if (x > viewWidth - handleWidth) {
                    x = viewWidth - handleWidth;
                }
                // The handle width is removed before scaling. With the numbers above, x = 500
                // gives floor(480 * 60000 / 960) = 30000, the same as the start example.
                endPosition = (long) Math.floor(((float) (x - handleWidth) * duration) / (viewWidth - (handleWidth * 2)));
                // When the labels collide, end moves forward by 1000, but only if that stays
                // within duration. In the example, end becomes 31000.
                if (VideoUtils.formatDuration(startPosition).equals(VideoUtils.formatDuration(endPosition)) && endPosition + 1000 <= duration)
                    endPosition += 1000f;

                progressListener.onEndMoved();

                activeHandle.setX(x);
                updateOverlays();
            }


        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            activeHandle = null;
        }

        return false;
    }


    public long getEndPosition() {
        return endPosition;
    }

    public long getStartPosition() {
        return startPosition;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Rebuilt on each size change; the previous children go first so the indices above hold.
        removeAllViews();

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Setup handle views and overlays, and set touch listeners.
        handleWidth = (int) getResources().getDimension(R.dimen.start_end_handle_horizontal_margin);
        LayoutParams layoutParams = new LayoutParams(w, h);
        viewWidth = w;
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setLayoutParams(layoutParams);
        addView(container, layoutParams);

        container.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));

        ImageView tempImg = new ImageView(getContext());
        tempImg.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_track));
        tempImg.setLayoutParams(new LayoutParams(w, h));
        ((LayoutParams) tempImg.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);

        container.addView(tempImg);


        /*Start handler

         */
        startHandle = layoutInflater.inflate(R.layout.audio_scrub_bar_left_handle, this, false);
        View startHandleParent = startHandle.findViewById(R.id.flParentAudioLeft);
        ConstraintLayout.LayoutParams startHandleParentParams = (ConstraintLayout.LayoutParams) startHandleParent.getLayoutParams();
        startHandleParentParams.setMargins(0, 0, 0, 0);
        // This is the inverse of the start formula in handleTouch. An audio start of 15000 out of
        // 60000 on a 960 pixel track gives x = 240.
        startHandle.setX((float) VideoEditSession.getInstance().getAudioStart() / VideoEditSession.getInstance().getAudioDuration() * (viewWidth - (handleWidth * 2)));
        startHandle.setY(0);
        startHandle.setElevation(6);
        // Positions start where the handles are placed: the session's trim start and end.
        startPosition = VideoEditSession.getInstance().getAudioStart();
        addView(startHandle);

        /*End  handler*/
        endHandle = layoutInflater.inflate(R.layout.audio_scrub_bar_right_handle, this, false);
        View endHandleParent = endHandle.findViewById(R.id.flParentAudioRight);
        ConstraintLayout.LayoutParams endHandleParentParams = (ConstraintLayout.LayoutParams) endHandleParent.getLayoutParams();
        endHandleParentParams.setMargins(0, 0, 0, 0);
        endHandle.getLayoutParams().height = h;
        // This is the inverse of the end formula, so it adds handleWidth after scaling.
        endHandle.setX(((float) VideoEditSession.getInstance().getAudioEnd() / VideoEditSession.getInstance().getAudioDuration()) * (viewWidth - (handleWidth * 2)) + handleWidth);
        endHandle.setY(0);
        endHandle.setElevation(6);
        endPosition = VideoEditSession.getInstance().getAudioEnd();
        addView(endHandle);

        // Setup dim overlays

        /*Left*/

        LayoutParams leftOverlayParams = new LayoutParams(0, h);
        leftOverlayParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        leftOverlay = new View(getContext());
        leftOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_50));
        addView(leftOverlay, leftOverlayParams);
        //Right
        LayoutParams rightOverlayParams = new LayoutParams(0, h);
        rightOverlayParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        rightOverlay = new View(getContext());
        rightOverlay.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_50));
        addView(rightOverlay, rightOverlayParams);

        updateOverlays();


        // The listener captures the new width w, which always equals the viewWidth field set
        // above.
        setOnTouchListener((view, event) -> handleTouch(w, view, event));


    }


    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setOnProgressChangeListener(ProgressCallbacks progressListener) {
        this.progressListener = progressListener;

    }
}
