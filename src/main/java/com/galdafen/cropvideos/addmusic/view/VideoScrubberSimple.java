/*
 * A horizontal video scrubber view. Each size change rebuilds a strip of thumbnail tiles, two
 * shading overlays, start and end trim bars, a playhead thumb and a split bar, then installs a
 * touch listener that drags whichever bar was hit and reports pixel positions to a
 * ScrubMoveListener. The TrimCategory mode picks which bars show and how the overlays are placed:
 * TRIM shades outside the start–end range, CUT shades between the bars, and SPLIT hides both and
 * shows only the split bar. The bars are null until onSizeChanged has run, so the setters and
 * getters that touch them need a laid-out view.
 */
package com.galdafen.cropvideos.addmusic.view;

import app.scrub.BarHandle;

import scrubber.TrimCategory;

import app.listener.ScrubMoveListener;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.galdafen.cropvideos.R;

import app.media5.VideoUtils;

public class VideoScrubberSimple extends RelativeLayout {

    public int markerWidth;
    /**
     * Extra amount subtracted from reported thumb positions; updateOffset sets it to half the
     * marker width, or a tenth in SPLIT mode.
     */
    int offset = 0;

    public ObjectAnimator animator;
    public View startBar, endBar, thumbBar, splitBar;
    private ImageView startImage, endImage, thumbImage, splitImage;

    public LinearLayout frameContainer;

    private View leftOverlay, rightOverlay;
    private View selectedBar;

    private ScrubMoveListener moveListener;
    private TrimCategory trimCategoryType = TrimCategory.TRIM;
    private int scrubberWidth, scrubberHeight;
    private LinearLayout.LayoutParams thumbLayoutParams;
    private boolean isDragging;
    /**
     * The constructor always overwrites this with the styled color, which is 0 when the attribute
     * is absent.
     */
    private int unselectedColor = R.color.scrubber_unselected;
    private int unselectedLeftDrawable = -1, unselectedRightDrawable = -1;

    /**
     * Reads the color at index 0 of the VideoScrubberView styleable. The TypedArray is recycled in
     * finally, so it is released even if reading throws.
     */
    public VideoScrubberSimple(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VideoScrubberView, 0, 0);

        try {
            setUnSelectedColor(array.getColor(0, 0));
        } finally {
            array.recycle();
        }
    }

    private int getUnselectedColor() {
        return unselectedColor;
    }

    /**
     * Each bar's tag is its BarHandle, set in onSizeChanged. The listener is called without a null
     * check, so it must be registered before any drag.
     */
    private void notifyViewMove(float pos, View parent, float lastPos) {
        moveListener.onMove(pos, (BarHandle) parent.getTag(), lastPos);
    }

    /**
     * With markerWidth 40, SPLIT gives 4 and the other modes give 20.
     */
    private void updateOffset() {
        if (trimCategoryType == TrimCategory.SPLIT)
            offset = markerWidth / 10;
        else
            offset = markerWidth / 2;
    }

    /**
     * CUT uses the same images as TRIM with start and end swapped. SPLIT leaves the thumb
     * untouched and moves the split bar to the strip centre plus half a marker: with scrubberWidth
     * 600 and markerWidth 40 that is 320.
     */
    private void setBarImage(TrimCategory trimCategoryType) {
        if (trimCategoryType == TrimCategory.TRIM) {
            startImage.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_bar_start_white));
            startBar.setVisibility(VISIBLE);
            endImage.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_bar_end_white));
            endBar.setVisibility(VISIBLE);
            thumbImage.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_close_scrubber_white));
            thumbBar.setVisibility(VISIBLE);
            leftOverlay.setVisibility(VISIBLE);
            rightOverlay.setVisibility(VISIBLE);
            splitBar.setVisibility(GONE);
        } else if (trimCategoryType == TrimCategory.CUT) {
            startImage.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_bar_end_white));
            startBar.setVisibility(VISIBLE);
            endImage.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_bar_start_white));
            endBar.setVisibility(VISIBLE);
            thumbImage.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_close_scrubber_white));
            thumbBar.setVisibility(VISIBLE);
            leftOverlay.setVisibility(VISIBLE);
            rightOverlay.setVisibility(VISIBLE);
            splitBar.setVisibility(GONE);
        } else if (trimCategoryType == TrimCategory.SPLIT) {
            splitBar.setVisibility(VISIBLE);
            splitBar.setX(scrubberWidth / 2.0f + markerWidth / 2.0f);
            endBar.setVisibility(GONE);
            startBar.setVisibility(GONE);
            leftOverlay.setVisibility(INVISIBLE);
            rightOverlay.setVisibility(INVISIBLE);
        }
    }

    /**
     * Only layout-param widths and translations change here, which do not relayout by themselves;
     * the requestLayout is posted to the main looper so it runs on the UI thread after this call
     * returns. SPLIT mode changes nothing but still posts the request.
     */
    public void updateBarLayout() {

        if (trimCategoryType == TrimCategory.CUT) {
            // CUT shades from the start bar to the end bar: start 100, end 300, marker 40 gives
            // width 300−100−20 = 180 at x 100. The right overlay collapses to zero width.
            leftOverlay.setTranslationX(startBar.getX());
            leftOverlay.getLayoutParams().width = Math.round(endBar.getX() - startBar.getX() - markerWidth / 2.0f);
            rightOverlay.setTranslationX(0);
            rightOverlay.getLayoutParams().width = 0;
        } else if (trimCategoryType == TrimCategory.TRIM) {
            leftOverlay.setTranslationX(0);
            // TRIM shades left of the start bar, clamped so a negative X gives width 0.
            int w = Math.round(startBar.getX());
            if (w < 0) w = 0;
            leftOverlay.getLayoutParams().width = w;
            rightOverlay.setTranslationX(Math.round(endBar.getX()) - markerWidth / 2.0f);
            // The container width is the full view width w. With w 680, end 400 and marker 40, the
            // right overlay is 240 wide; any width of one marker or less collapses to 0.
            int w2 = frameContainer.getLayoutParams().width - Math.round(endBar.getX()) - markerWidth;
            if (w2 <= markerWidth) w2 = 0;
            rightOverlay.getLayoutParams().width = w2;
        }
        new Handler(Looper.getMainLooper()).post(this::requestLayout);
    }

    /**
     * Raw X of the end bar, truncated; setEndTime adds markerWidth before storing, so the two are
     * not inverses.
     */
    public int getEndPos() {
        return (int) endBar.getX();
    }

    /**
     * Returns the marker width itself, not the offset field.
     */
    public float getMarkerOffset() {
        return markerWidth;
    }

    /**
     * Appends an empty tile to the strip for the caller to fill later; thumbLayoutParams must have
     * been set by onSizeChanged or initThumbLayoutParams.
     */
    public ImageView getNewImageView() {
        ImageView photo = new ImageView(this.getContext());
        photo.setLayoutParams(thumbLayoutParams);
        photo.setBackgroundColor(ContextCompat.getColor(this.getContext(), android.R.color.transparent));
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameContainer.addView(photo);
        return photo;
    }

    public int getScrubberHeight() {
        return scrubberHeight;
    }

    public int getScrubberWidth() {
        return scrubberWidth;
    }

    public float getSplitPos() {
        return splitBar.getX();
    }

    /**
     * Adds one marker width to the start bar's X, while setStartTime stores its argument as X
     * unchanged.
     */
    public int getStartPos() {
        return (int) (startBar.getX() + markerWidth);
    }

    public View getThumbBar() {
        return thumbBar;
    }

    /**
     * Centre of the thumb, undoing the half-width shift applied when it is placed.
     */
    public float getThumbPos() {
        return thumbBar.getX() + thumbBar.getWidth() / 2.0f;
    }

    public TrimCategory getTrimCategoryType() {
        return trimCategoryType;
    }

    public int getUnselectedLeftDrawable() {
        return unselectedLeftDrawable;
    }

    public int getUnselectedRightDrawable() {
        return unselectedRightDrawable;
    }

    /**
     * Tiles fill the whole container; the next onSizeChanged replaces these with sixth-width
     * tiles.
     */
    public void initThumbLayoutParams() {
        thumbLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        thumbLayoutParams.gravity = Gravity.CENTER;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Everything, including thumbnail tiles, is discarded, so callers must add tiles again
        // after a size change.
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on each size change, so the bars of the previous size go first.
        removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        markerWidth = (int) getResources().getDimension(R.dimen.thumb_width);
        offset = markerWidth / 2;

        // The strip leaves one marker width on each side: w 680 and markerWidth 40 give
        // scrubberWidth 600, while the container itself keeps width w with marker margins.
        scrubberWidth = w - (markerWidth * 2);
        scrubberHeight = h - VideoUtils.dpToPx(this.getContext(), 2);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, scrubberHeight);
        layoutParams.leftMargin = layoutParams.rightMargin = (int) markerWidth;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        frameContainer = new LinearLayout(this.getContext());
        frameContainer.setOrientation(LinearLayout.HORIZONTAL);
        frameContainer.setLayoutParams(layoutParams);
        frameContainer.setForeground(getResources().getDrawable(R.drawable.img_strip_container, null));
        frameContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(frameContainer, layoutParams);

        // Both overlays start at width 0; updateBarLayout gives them their width once the mode is
        // set.
        RelativeLayout.LayoutParams leftOverlayParams = new RelativeLayout.LayoutParams(0, scrubberHeight);
        leftOverlayParams.leftMargin = leftOverlayParams.rightMargin = (int) markerWidth;
        leftOverlay = new View(this.getContext());
        leftOverlay.setBackgroundColor(getUnselectedColor());
        leftOverlayParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(leftOverlay, leftOverlayParams);

        RelativeLayout.LayoutParams rightOverlayParams = new RelativeLayout.LayoutParams(0, scrubberHeight);
        rightOverlayParams.leftMargin = rightOverlayParams.rightMargin = (int) markerWidth;
        rightOverlay = new View(this.getContext());
        rightOverlay.setBackgroundColor(getUnselectedColor());
        rightOverlayParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(rightOverlay, rightOverlayParams);

        startBar = inflater.inflate(R.layout.item_scrubber_bar, this, false);

        Log.d("HELLO", "onSizeChanged: " + scrubberHeight);

        RelativeLayout.LayoutParams startBarLayoutParam = new RelativeLayout.LayoutParams(markerWidth, scrubberHeight);
        startBarLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        startBar.setLayoutParams(startBarLayoutParam);

        // Initial layout with scrubberWidth 600: start bar at 150 and end bar at 300 (half the
        // strip).
        startBar.setX(getScrubberWidth() / 4.0f);
        startBar.setY(0);
        startBar.setTag(BarHandle.START);
        addView(startBar);
        startImage = startBar.findViewById(R.id.img_start);

        endBar = inflater.inflate(R.layout.item_scrubber_bar_end, this, false);
        // The end bar shares the start bar's LayoutParams object, so a change to one's params
        // affects both.
        endBar.setLayoutParams(startBarLayoutParam);
        endBar.setX(getScrubberWidth() - (getScrubberWidth() / 2.0f));
        endBar.setY(0);
        endBar.setTag(BarHandle.END);
        addView(endBar);
        endImage = endBar.findViewById(R.id.img_end);

        thumbBar = inflater.inflate(R.layout.item_scrubber_bar_thumb, this, false);
        // The thumb is not measured yet, so getWidth() is 0 here and the thumb lands at 150 + 40 =
        // 190 in the example.
        thumbBar.setX(getScrubberWidth() / 4.0f + markerWidth - thumbBar.getWidth() / 2.0f);
        thumbBar.setY(0);
        thumbBar.setTag(BarHandle.CURRENT);
        addView(thumbBar);
        thumbImage = thumbBar.findViewById(R.id.img_thumb);

        splitBar = inflater.inflate(R.layout.item_scrubber_split_bar, this, false);
        splitBar.setX(scrubberWidth / 2.0f + markerWidth);
        splitBar.setY(0);
        splitBar.setTag(BarHandle.SPLIT);
        addView(splitBar);
        splitImage = splitBar.findViewById(R.id.img_start);
        splitBar.setVisibility(GONE);
        // Runs after all four bars exist, because setBarImage and updateBarLayout touch every one
        // of them.
        setTrimCategoryType(TrimCategory.TRIM);

        // Six tiles span the strip: 600 / 6 = 100 px each.
        this.thumbLayoutParams = new LinearLayout.LayoutParams(scrubberWidth / 6, scrubberHeight);
        thumbLayoutParams.gravity = Gravity.CENTER;

        //Setup the touch event.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN && moveListener != null)
                    moveListener.onMoveStart();

                // Touch X is shifted 8 dp left before it is compared with bar X values and used as
                // a new position.
                float xPos = event.getX() - VideoUtils.dpToPx(VideoScrubberSimple.this.getContext(), 8);

                float startBarX = startBar.getX();
                float endBarX = endBar.getX();
                float thumbBarX = thumbBar.getX();
                float splitBarX = splitBar.getX();

                // The first bar hit on ACTION_DOWN stays selected until ACTION_UP or ACTION_CANCEL. Test order
                // gives start, then end, priority over the thumb. The thumb's hit zone is twice
                // its width. Start and end are skipped in SPLIT mode, and split is only selectable
                // there.
                if (event.getAction() == MotionEvent.ACTION_DOWN && selectedBar == null) {
                    // Each bar is hit when the touch lies within one bar width of its left edge X.
                    if (Math.abs(startBarX - xPos) < startBar.getWidth() && trimCategoryType != TrimCategory.SPLIT) {
                        selectedBar = startBar;
                    } else if (Math.abs(endBarX - xPos) < endBar.getWidth() && trimCategoryType != TrimCategory.SPLIT) {
                        selectedBar = endBar;
                    } else if (Math.abs(thumbBarX - xPos) < (thumbBar.getWidth() * 2)) {
                        selectedBar = thumbBar;
                    } else if (Math.abs(splitBarX - xPos) < (splitBar.getWidth()) && trimCategoryType == TrimCategory.SPLIT) {
                        selectedBar = splitBar;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE && selectedBar != null) {

                    Log.d("MyView", "startBar: " + startBar.getX());
                    Log.d("MyView", "thumbBar: " + thumbBar.getX());

                    // All clamps below use the bar positions captured at the start of this event.
                    // The w in these clamps is the width passed to onSizeChanged, captured by the
                    // listener.
                    boolean moveBar = true;
                    if (selectedBar == startBar && trimCategoryType != TrimCategory.SPLIT) {
                        // The start bar stays at least one marker left of the end bar and never
                        // goes below 0. With xPos 120 and marker 40 the reported position is 120 −
                        // 20 − 4 = 96, with 120 as lastPos.
                        xPos = xPos > endBarX - markerWidth ? (endBarX - markerWidth) : xPos;
                        xPos = xPos <= 0 ? 0 : xPos;
                        selectedBar.setX(xPos);
                        notifyViewMove(xPos - markerWidth / 2.0f - 4, selectedBar, xPos);
                        updateBarLayout();
                        isDragging = true;
                    } else if (selectedBar == endBar && trimCategoryType != TrimCategory.SPLIT) {
                        // The end bar stays at least one marker right of the start bar and at most
                        // one marker from the right edge; lastPos is reported one marker lower.
                        xPos = xPos < startBarX + markerWidth ? startBarX + markerWidth : xPos;
                        xPos = xPos > w - markerWidth ? w - markerWidth : xPos;
                        selectedBar.setX(xPos);
                        notifyViewMove(xPos - markerWidth / 2.0f - 4, selectedBar, xPos - markerWidth);
                        updateBarLayout();
                        isDragging = true;

                    } else if (trimCategoryType == TrimCategory.SPLIT && selectedBar == splitBar) {
                        {
                            moveBar = true;

                            // When the split position is clamped to an edge, the bar still moves
                            // to that edge but the listener is not told.
                            if (xPos < markerWidth) {
                                moveBar = false;
                                xPos = markerWidth;
                            }
                            if (xPos > (w - markerWidth)) {
                                xPos = w - markerWidth;
                                moveBar = false;
                            }
                            selectedBar.setX(xPos);
                            if (moveBar)
                                notifyViewMove(xPos - markerWidth / 2.0f - 4, selectedBar, xPos - markerWidth);
                            isDragging = true;
                        }
                    } else if (selectedBar == thumbBar) {

                        moveBar = true;
                        // The thumb uses the same edge clamp, and clamped moves are not reported.
                        // Unlike the trim bars, it does not set isDragging or redraw the overlays.
                        if (xPos < markerWidth) {
                            moveBar = false;
                            xPos = markerWidth;
                        }
                        if (xPos > (w - markerWidth)) {
                            xPos = w - markerWidth;
                            moveBar = false;
                        }

                        // Centres the thumb on the touch point.
                        selectedBar.setX(xPos - thumbBar.getWidth() / 2.0f);

                        // With xPos 200, marker 40, thumb width 20 and TRIM offset 20, the
                        // reported position is 200 − 20 − 10 − 20 = 150.
                        if (moveBar)
                            notifyViewMove(xPos - markerWidth / 2.0f - thumbBar.getWidth() / 2.0f - offset, selectedBar, xPos - markerWidth);

                    }
                }
                // Ends the gesture: the selection is cleared so the next ACTION_DOWN runs the hit
                // test again.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (selectedBar != null) {
                        moveListener.onMoveEnd((BarHandle) selectedBar.getTag());
                    }
                    selectedBar = null;
                    animator = null;
                }

                // Consuming every event keeps MOVE and UP events arriving after DOWN, even when no
                // bar was hit.
                return true;
            }
        });
    }

    /**
     * Appends a filled tile using the current tile size.
     */
    public void setBitmap(Drawable bitmap) {
        ImageView iv = new ImageView(this.getContext());
        iv.setLayoutParams(thumbLayoutParams);
        iv.setImageDrawable(bitmap);
        iv.setBackgroundColor(ContextCompat.getColor(this.getContext(), android.R.color.transparent));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameContainer.addView(iv);
    }

    public void setEndTime(int time) {
        // Stores the time plus one marker width as the end bar's X, then reshapes the overlays.
        endBar.setX(time + markerWidth);
        updateBarLayout();
    }

    /**
     * Moves the split bar directly, without notifying the listener or redrawing overlays.
     */
    public void setSplitPosition(float xPos) {
        splitBar.setX(xPos);
    }

    public void setStartTime(int time) {
        startBar.setX(time);
        updateBarLayout();
    }


    /**
     * Inverse of getThumbPos with the strip margin added: the thumb's centre is placed at xPos +
     * markerWidth.
     */
    public void setThumbBarPosition(int xPos) {
        thumbBar.setX(xPos + markerWidth - thumbBar.getWidth() / 2.0f);
    }

    public void setTrimCategoryType(TrimCategory trimCategoryType) {
        // Order matters: the field is set first so that setBarImage and updateBarLayout both lay
        // out for the new mode, then the reported offset is recomputed.
        this.trimCategoryType = trimCategoryType;
        setBarImage(trimCategoryType);
        updateBarLayout();
        updateOffset();
    }

    public void setUnSelectedColor(int unSelectedColor) {
        this.unselectedColor = unSelectedColor;
    }

    /**
     * Only stored here and returned by its getter; nothing else in this class reads it.
     */
    public void setUnselectedLeftDrawable(int unselectedLeftDrawable) {
        this.unselectedLeftDrawable = unselectedLeftDrawable;
    }

    public void setUnselectedRightDrawable(int unselectedRightDrawable) {
        this.unselectedRightDrawable = unselectedRightDrawable;
    }

    public void setViewMoveListener(ScrubMoveListener listener) {
        moveListener = listener;
    }
}
