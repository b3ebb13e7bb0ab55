/*
 * A RelativeLayout that builds a video trim or cut bar from a row of thumbnail frames, two handles
 * and a playback cursor, rebuilding all of them each time the view's size changes. Touch drags on
 * a handle or the cursor are clamped, converted from pixels to player milliseconds, and passed to
 * seekWithListener, which records the new position once the player reports the seek. Playback is
 * driven by ObjectAnimators that slide the cursor across the track while the ExoPlayer plays. In
 * trim mode it plays between the handles. In cut mode it plays up to the start handle, then from
 * the end handle to the end. setMediaPlayer and the listener setters must be called before the
 * touch, seek and play methods, and previewFromStartHandle sets the ready flag that lets drags
 * move anything.
 */
package com.galdafen.cropvideos.view.scrubber;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.galdafen.cropvideos.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import listener.AnimationListener;
import listener.VideoScrubProgressListener;

import app.media5.VideoEditSession;
import app.media5.VideoUtils;

public class VideoScrubBarSimple extends RelativeLayout {

    /**
     * Holds the thumbnail ImageViews. It is created in onSizeChanged, so it is null until the view
     * has been sized once.
     */
    public LinearLayout frameContainer;

    /**
     * All three are inflated again on every size change, so references held from an earlier layout
     * go stale.
     */
    public View startHandle, endHandle, cursor;

    /**
     * Must be set through setMediaPlayer before any touch, seek or play call, since those
     * dereference it without a check.
     */
    protected ExoPlayer player;

    /**
     * Either "trim" or "cut", compared with equals. playCurrentMode treats any value other than
     * "trim" as cut, while drawSelectionMask treats any value other than "cut" as trim.
     */
    private String type = "trim";

    public VideoScrubProgressListener progressListener;

    private AnimationListener animationListener;

    private SeekFinishListener seekPositionListener;

    /**
     * The main playback animator. Null means nothing is playing or paused. Drags and touch-ups set
     * it to null, so the next play builds a fresh animator instead of resuming.
     */
    public ObjectAnimator animator;

    private final Paint paint = new Paint();
    /**
     * pendingDuration is an animation length in ms. startPosition and endPosition are player
     * positions in ms, recorded only after a seek completes.
     */
    private long pendingDuration, startPosition, endPosition;
    /**
     * Player position of the cursor in ms. It is read by the play methods to choose where playback
     * begins.
     */
    protected long thumbPosition;
    /**
     * Taken from the start handle width dimension and used as both the left and right inset of the
     * track.
     */
    public int sideMargin;
    /**
     * trackWidth is the pixel span that maps onto the whole video duration; totalWidth adds a
     * sideMargin on each side.
     */
    protected int totalWidth, height, trackWidth;
    /**
     * The track is this many times the view's inner width (VideoScrubBarAdvance scrolls along it).
     */
    protected int zoom = 1;
    /**
     * Cursor x coordinates where a playback animation begins and ends, derived from the handle
     * positions after each seek.
     */
    private float startX, endX;

    /**
     * Stays false until previewFromStartHandle sees its first rendered frame. Until then,
     * ACTION_MOVE is consumed without moving anything.
     */
    private boolean ready = false;

    /**
     * Notified once, when the initial seek sequence in previewFromStartHandle has rendered its
     * first frame.
     */
    public interface SeekFinishListener {
        void onFinish();
    }

    private final String className = VideoScrubBarSimple.class.getName();

    /**
     * Child indexes that follow the addView order in onSizeChanged: frameContainer 0, startHandle
     * 1, endHandle 2, cursor 3.
     */
    int startIndex = 1, endIndex = 2, cursorIndex = 3;

    private LinearLayout.LayoutParams frameParams;

    /**
     * dragTarget is the child being dragged between down and up. selectedView is the view whose
     * pending seek the next seek discontinuity will record.
     */
    private View dragTarget, selectedView;

    public VideoScrubBarSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // With an extra pair of children present, the cursor sits at a later index
            if (getChildCount() == 6) {
                cursorIndex = 5;
            }

            // The touch x is shifted left by 8 px before every hit test and clamp below.
            float x = event.getX() - 8;
            float s = getChildAt(startIndex).getX();
            float e = getChildAt(endIndex).getX();
            float c = getChildAt(cursorIndex).getX();
            // Hit testing checks the start handle first, then the end handle, then the cursor. The
            // cursor is hit within twice its layout width. A down that hits none of them leaves
            // dragTarget null, so the following moves are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN && dragTarget == null) {
                if (Math.abs(s - x) < startHandle.getWidth()) {
                    if (progressListener != null) {
                        progressListener.onDragStart();
                    }
                    dragTarget = getChildAt(startIndex);
                } else if (Math.abs(e - x) < endHandle.getWidth()) {
                    if (progressListener != null) {
                        progressListener.onDragStart();
                    }
                    dragTarget = getChildAt(endIndex);
                } else if (Math.abs(c - x) < cursor.getLayoutParams().width * 2) {
                    if (progressListener != null) {
                        progressListener.onDragStart();
                    }
                    dragTarget = getChildAt(cursorIndex);
                }

            }

            if (event.getAction() == MotionEvent.ACTION_MOVE && dragTarget != null) {
                // Returning true here consumes moves before the initial seek sequence finishes, so
                // nothing can be dragged early.
                if (!ready) return true;
                if (dragTarget == getChildAt(startIndex)) {
                    // The start handle is kept between 0 and one sideMargin left of the end
                    // handle, and it maps x straight onto the track. With duration 60000,
                    // trackWidth 600 and x 150, the seek goes to 15000 ms.
                    if (x > endHandle.getX() - sideMargin) {
                        x = endHandle.getX() - sideMargin;
                    }
                    if (x <= 0) {
                        x = 0;
                    }
                    seekWithListener((int) (player.getDuration() * x / trackWidth), startHandle);
                    dragTarget.setX(x);
                } else if (dragTarget == getChildAt(endIndex)) {
                    // The end handle is kept at least one sideMargin right of the start handle and
                    // no further than totalWidth - sideMargin. Its x is offset by sideMargin, so
                    // with x 490, sideMargin 40, trackWidth 600 and duration 60000, the seek goes
                    // to 45000 ms.
                    if (x < startHandle.getX() + sideMargin) {
                        x = startHandle.getX() + sideMargin;
                    }
                    if (x > totalWidth - sideMargin) {
                        x = totalWidth - sideMargin;
                    }
                    seekWithListener((int) (player.getDuration() * (x - sideMargin) / trackWidth), endHandle);
                    dragTarget.setX(x);
                } else if (dragTarget == getChildAt(cursorIndex)) {
                    if (progressListener != null) {
                        progressListener.onCursorMove();
                    }
                    // The cursor is clamped to the inset track, and the seek uses the same
                    // sideMargin offset as the end handle.
                    if (x < sideMargin) x = sideMargin;
                    if (x > totalWidth - sideMargin) x = totalWidth - sideMargin;
                    seekWithListener((int) (player.getDuration() * (x - sideMargin) / trackWidth), cursor);
                    // Subtracting half the cursor width centres the cursor on the finger.
                    dragTarget.setX(x - cursor.getWidth() / 2f);
                }
                // Dropping the animator means a later play starts a new run from the dragged
                // position instead of resuming an old run.
                animator = null;
            }
            // Releasing a drag notifies the listener and clears the target, so the next
            // ACTION_DOWN can pick a new target.
            if (event.getAction() == MotionEvent.ACTION_UP && dragTarget != null) {
                if (progressListener != null) {
                    progressListener.onDragEnd();
                }
                dragTarget = null;
                animator = null;
                return true;
            }
            // Every other case returns false, including an ACTION_DOWN that set a target, and
            // leaves the event to the view's own handling.
            return false;
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every child is removed and rebuilt. The addView order below fixes the indexes used by
        // the touch listener.
        this.removeAllViews();
        this.height = h;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        sideMargin = (int) getResources().getDimension(R.dimen.start_handle_width);
        // With w 680, sideMargin 40 and zoom 1, trackWidth is 600 and totalWidth is 680. A larger
        // zoom widens the track past the view.
        trackWidth = (w - sideMargin * 2) * zoom;
        totalWidth = trackWidth + sideMargin * 2;
        LayoutTransition layoutTransition = new LayoutTransition();
        this.setLayoutTransition(layoutTransition);
        LayoutParams params = new LayoutParams(w, h);
        params.rightMargin = sideMargin;
        params.leftMargin = sideMargin;
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.addRule(CENTER_IN_PARENT, -1);
        frameContainer = new LinearLayout(getContext());
        frameContainer.setOrientation(LinearLayout.HORIZONTAL);
        frameContainer.setLayoutParams(params);
        frameContainer.setClipToOutline(true);
        frameContainer.setLayoutTransition(layoutTransition);
        addView(frameContainer, params);
        // The end handle reuses this same LayoutParams object.
        LayoutParams startHandleParams = new LayoutParams(sideMargin, getHeight());
        startHandleParams.addRule(CENTER_VERTICAL);
        startHandleParams.topMargin = 10;
        startHandleParams.bottomMargin = 10;
        startHandle = inflater.inflate(R.layout.layout_start_handle, this, false);
        startHandle.setLayoutParams(startHandleParams);
        // Saved handle positions are restored only when the session is trimmed or cut.
        // Otherwise the handles default to 1/4 and 3/4 of the track. With trackWidth 600,
        // startOffset 15000 and duration 60000, x is 150.
        if (VideoEditSession.getInstance().isTrimmed() || VideoEditSession.getInstance().isCut()) {
            startHandle.setX((float) (trackWidth * VideoEditSession.getInstance().getStartTime()) / VideoEditSession.getInstance().getDurationValue());
        } else {
            startHandle.setX(trackWidth / 4f);
        }
        startHandle.setY(0);
        startHandle.setElevation(10);
        addView(startHandle);

        endHandle = inflater.inflate(R.layout.layout_right_handle, this, false);
        endHandle.setLayoutParams(startHandleParams);
        if (VideoEditSession.getInstance().isTrimmed() || VideoEditSession.getInstance().isCut()) {
            // The end handle is placed sideMargin further right than its time fraction. With
            // trackWidth 600, endTime 45000 and duration 60000, x is 490.
            endHandle.setX(((float) (trackWidth * VideoEditSession.getInstance().getEndTime()) / VideoEditSession.getInstance().getDurationValue()) + sideMargin);
        } else {
            // The default is three quarters of the track plus the inset: 600 - 150 + 40 = 490.
            endHandle.setX(trackWidth - trackWidth / 4f + sideMargin);
        }
        endHandle.setY(0);
        endHandle.setElevation(10);
        addView(endHandle);
        startHandle.setRotation(180f);
        endHandle.setRotation(180f);

        cursor = inflater.inflate(R.layout.layout_cursor, this, false);
        // The cursor starts 18 px left of the inset, the same offset that updateThumb and
        // resetCursor use.
        cursor.setX(sideMargin - 18);
        cursor.setY(0);
        cursor.setElevation(10);
        addView(cursor);
        // The frame width is the ceiling of trackWidth / 6, so six thumbnails cover the track. For
        // example, 600 gives 100 and 601 gives 101.
        int c = trackWidth / 6;
        if (trackWidth % 6 != 0) {
            c++;
        }
        frameParams = new LinearLayout.LayoutParams(c, h);
        frameParams.gravity = Gravity.CENTER_VERTICAL;
        // setType is called only after both handles exist, because it changes their rotation and
        // background.
        setOnTouchListener(touchListener);
        if (VideoEditSession.getInstance().isCut()) {
            setType("cut");
        } else {
            setType("trim");
        }
        invalidate();
    }

    /**
     * Fills a 6 dp red rounded bar, centred horizontally in the cursor view, from the cursor's top
     * to its bottom.
     */
    private void drawCursor(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.primary_red));
        paint.setStyle(Paint.Style.FILL);
        // The 6 dp bar sits in the middle of the cursor view.
        float cursorLeft = cursor.getX() + (cursor.getWidth() - VideoUtils.dpToPx(getContext(), 6)) / 2f;
        canvas.drawRoundRect(cursorLeft, cursor.getTop(), cursorLeft + VideoUtils.dpToPx(getContext(), 6), cursor.getBottom(), 10, 10, paint);
    }

    private void drawBorderLines(Canvas canvas) {
        // Nothing is drawn until loadThumbnails has added frames.
        if (frameContainer.getChildCount() == 0) return;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(VideoUtils.dpToPx(getContext(), 2));
        paint.setColor(getResources().getColor(R.color.primary_red));
        // Both lines run from the middle of the start handle to the end handle's x plus half the
        // start handle's width. The two handles share one set of LayoutParams.
        float startX = startHandle.getX() + startHandle.getWidth() / 2f;
        float endX = endHandle.getX() + startHandle.getWidth() / 2f;
        drawTopLine(canvas, startX, endX);
        drawBottomLine(canvas, startX, endX);
    }

    private void drawTopLine(Canvas canvas, float fromX, float toX) {
        // The top line sits 5 dp below the start handle's top edge. The bottom line sits 5 dp
        // above its bottom edge.
        float y = startHandle.getY() + VideoUtils.dpToPx(getContext(), 5);
        canvas.drawLine(fromX, y, toX, y, paint);
    }

    private void drawBottomLine(Canvas canvas, float fromX, float toX) {
        float y = startHandle.getBottom() - VideoUtils.dpToPx(getContext(), 5);
        canvas.drawLine(fromX, y, toX, y, paint);
    }

    private void drawSelectionMask(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(getResources().getColor(R.color.opac_thumb_selection_color));
        // Cut mode shades the span between the handles, which is the part being removed. Trim mode
        // shades whatever lies outside the handles.
        if (type.equals("cut")) {
            float startX = startHandle.getX();
            canvas.drawRect(startX + startHandle.getWidth(), startHandle.getTop(), endHandle.getX(), startHandle.getBottom(), paint);
        } else {
            // The left band is drawn only once the start handle has moved past the inset. The
            // right band is drawn only while the end handle's x is below trackWidth.
            if (startHandle.getX() > sideMargin) {
                float startX = startHandle.getX();
                canvas.drawRect(sideMargin, startHandle.getTop(), startX, startHandle.getBottom(), paint);
            }
            if (endHandle.getX() < trackWidth) {
                float endX = endHandle.getX();
                canvas.drawRect(endX + endHandle.getWidth(), endHandle.getTop(), totalWidth - sideMargin, endHandle.getBottom(), paint);
            }
        }
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        // The mask, lines and cursor bar follow the handles and the cursor, so a moved or redrawn
        // child redraws the bar.
        invalidate();
    }

    public void loadThumbnails() {
        long[] timeStamps = new long[6];
        for (int i = 0; i < timeStamps.length; i++) {
            // Six timestamps at multiples of a sixth of the duration read from metadata. With
            // 60000 ms, these are 0, 10000, up to 50000.
            timeStamps[i] = i * (VideoUtils.extractLongMetadata(getContext(), MediaMetadataRetriever.METADATA_KEY_DURATION) / 6);
        }
        // Half of this interval is added to each timestamp so every frame comes from the middle of
        // its segment.
        long interval = VideoEditSession.getInstance().getDurationValue() / 6;
        for (int i = 0; i < timeStamps.length; i++) {
            ImageView frame = new ImageView(getContext());
            // Depends on frameParams from onSizeChanged. Each call appends six more ImageViews,
            // without removing the ones already there.
            frame.setLayoutParams(frameParams);
            frame.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frameContainer.addView(frame);
            frameContainer.requestLayout();
            try {
                // Glide's frame() takes microseconds, hence the factor of 1000. The first frame is
                // requested at (0 + 5000) * 1000 = 5,000,000 µs when the duration is 60000 ms.
                RequestOptions options = new RequestOptions().frame((timeStamps[i] + interval / 2) * 1000).override(160).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH).dontAnimate();
                Glide.with
                                (getContext()).
                        asBitmap().
                        load(VideoEditSession.getInstance().getSourceUri()).apply(options).into(frame);
            } catch (Exception e) {
                // If building or starting the request throws, the exception is printed and the
                // ImageView stays empty.
                e.printStackTrace();
            }
        }
    }

    public void playCurrentMode() {
        if (type.equals("trim")) {
            playTrimAnimation();
        } else {
            playCutAnimation();
        }
    }

    private void playTrimAnimation() {
        // A paused animator is resumed in place together with the player, skipping any new seek.
        if (animator != null && animator.isPaused()) {
            animator.resume();
            player.setPlayWhenReady(true);
            return;
        }
        float fromX;
        float toX;
        // Playback resumes from the cursor only when it lies strictly after the start and more
        // than 150 ms before the end. Otherwise it restarts at the start handle.
        if (thumbPosition > startPosition && thumbPosition < endPosition - 150) {
            fromX = cursor.getX();
            toX = endX;
            // With start 10000, end 40000 and thumb 20000, the animation runs 20000 + 150 = 20150
            // ms. A non-positive span falls back to 50 ms.
            pendingDuration = endPosition - thumbPosition;
            player.seekTo(thumbPosition);
        } else {
            fromX = startX;
            toX = endX;
            pendingDuration = endPosition - startPosition;
            player.seekTo(startPosition);
        }
        // A linear interpolator keeps the cursor's pixel speed constant, in step with playback.
        animator = ObjectAnimator.ofFloat(cursor, "x", fromX, toX);
        if (pendingDuration > 0) {
            pendingDuration += 150;
            animator.setDuration(pendingDuration);
        } else {
            animator.setDuration(50);
        }
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                player.setPlayWhenReady(true);
                // animationListener is called without a null check, so it must be set before any
                // play call.
                animationListener.onAnimationStart();
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                player.setPlayWhenReady(false);
                // At the end, playback stops and rewinds to the start. The cursor then slides back
                // over 200 ms to startHandle.x + sideMargin - half the cursor width, the same
                // formula as startX, and only then is the end reported.
                player.seekTo(startPosition);
                thumbPosition = startPosition;
                animateCursorX(cursor.getX(), startHandle.getX() + sideMargin - cursor.getWidth() / 2f).addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animationListener.onAnimationEnd();
                    }
                });
                super.onAnimationEnd(animation);
            }
        });
        // The cursor first slides for 200 ms to fromX, and only then does the main animator start.
        // If a drag or togglePause has cleared the animator in the meantime, the lead-in does not
        // start it.
        animateCursorX(cursor.getX(), fromX).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animator != null) {
                    animator.start();
                }
            }
        });
    }

    private void playCutAnimation() {
        if (animator != null && animator.isPaused()) {
            animator.resume();
            player.setPlayWhenReady(true);
            return;
        }
        // When the cursor is already at or past the start handle, there is no leading segment, so
        // playback goes straight to the part after the end handle.
        if (thumbPosition >= startPosition) {
            playFromThumb();
            return;
        }
        float fromX;
        fromX = cursor.getX();
        float toX = startX;
        // With thumb 2000 and start 10000, this leading segment lasts 8000 + 150 = 8150 ms.
        pendingDuration = startPosition - thumbPosition;
        player.seekTo(thumbPosition);
        animator = ObjectAnimator.ofFloat(cursor, "x", fromX, toX);
        if (pendingDuration > 0) {
            pendingDuration += 150;
            animator.setDuration(pendingDuration);
        } else {
            animator.setDuration(50);
        }
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                player.setPlayWhenReady(true);
                animationListener.onAnimationStart();
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the animator first makes playFromThumb build a new one instead of
                // treating this finished one as resumable.
                animator = null;
                player.setPlayWhenReady(false);
                player.seekTo(startPosition);
                // Setting thumbPosition to the start makes playFromThumb take its thumb-before-end
                // branch whenever start is before end, which jumps to the end handle.
                thumbPosition = startPosition;
                playFromThumb();
                super.onAnimationEnd(animation);
            }
        });
        animator.start();
    }

    /**
     * Starts a 200 ms linear cursor slide at once and returns it so callers can chain a listener
     * onto its end.
     */
    private ObjectAnimator animateCursorX(float fromX, float endX) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cursor, "x", fromX, endX);
        objectAnimator.setDuration(200);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
        return objectAnimator;
    }

    public void updateThumb() {
        // The pixel position comes from getCurrentVideoPosition, shifted by the inset and by the
        // same 18 px used for the cursor's initial placement.
        cursor.setX(getCurrentVideoPosition() - 18 + sideMargin);
        thumbPosition = player.getCurrentPosition();
    }

    public void updateEndHandle() {
        endHandle.setX(getCurrentVideoPosition() + sideMargin);
        // Here endX is the handle x minus the whole cursor width. The seek callbacks use half the
        // width instead.
        endX = endHandle.getX() - cursor.getWidth();
        endPosition = player.getCurrentPosition();
    }

    public void updateStartHandle() {
        // The start handle is placed without the sideMargin offset, which matches the mapping used
        // for start handle drags.
        startHandle.setX(getCurrentVideoPosition());
        startX = startHandle.getX() + sideMargin - cursor.getWidth() / 2f;
        startPosition = player.getCurrentPosition();
    }


    /**
     * Seeks through the start handle, the end handle and the default position in turn,
     * recording each position, and marks the bar ready once the first frame is rendered.
     */
    public void previewFromStartHandle() {
        // Each listener removes itself on its first seek discontinuity, then registers the next
        // one before issuing the next seek. This way the seeks run strictly one after another and
        // each result is recorded against the right handle. progressListener and
        // seekPositionListener must both be set.
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    player.removeListener(this);
                    startX = startHandle.getX() + sideMargin - cursor.getWidth() / 2f;
                    startPosition = player.getCurrentPosition();
                    progressListener.onStartPositionChanged();
                    player.addListener(new Player.Listener() {
                        @Override
                        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                                player.removeListener(this);
                                endX = endHandle.getX() - cursor.getWidth() / 2f;
                                endPosition = player.getCurrentPosition();
                                progressListener.onEndPositionChanged();
                                player.addListener(new Player.Listener() {
                                    @Override
                                    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                                        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                                            player.removeListener(this);
                                            player.addListener(new Player.Listener() {
                                                @Override
                                                public void onRenderedFirstFrame() {
                                                    player.removeListener(this);
                                                    seekPositionListener.onFinish();
                                                    ready = true;
                                                }
                                            });
                                            // The thumb takes the position reached by
                                            // seekToDefaultPosition. ready is still false here and
                                            // only flips once a frame is rendered.
                                            thumbPosition = (int) player.getCurrentPosition();
                                            progressListener.onThumbPositionChanged();
                                            progressListener.onInitialSeekComplete();
                                        }
                                    }
                                });
                                player.seekToDefaultPosition();
                            }
                        }
                    });
                    // Uses the same pixel-to-millisecond mapping as an end handle drag.
                    player.seekTo((long) ((float) player.getDuration() * (endHandle.getX() - sideMargin) / trackWidth));
                }
            }
        });
        // This seek is issued after the first listener is registered, so its discontinuity cannot
        // be missed.
        player.seekTo((long) ((float) player.getDuration() * startHandle.getX() / trackWidth));
    }

    // Maps the player's current position onto the track width in pixels.
    private long getCurrentVideoPosition() {
        long currentPosition = player.getCurrentPosition();
        long totalVideoLength = player.getDuration();
        // Multiplying before dividing keeps precision. With position 15000, duration 60000 and
        // trackWidth 600, the result is 150. A duration of zero makes the long division throw
        // ArithmeticException.
        return trackWidth * currentPosition / totalVideoLength;
    }

    public void resetCursor() {
        // Returns the cursor to its initial spot at the inset and resets the recorded time to 0.
        cursor.setX(sideMargin - 18);
        thumbPosition = 0;
    }


    public void playFromThumb() {
        if (animator != null && animator.isPaused()) {
            animator.resume();
            player.setPlayWhenReady(true);
            return;
        }
        float fromX;
        float toX;
        // While the cursor is before the end handle, playback jumps to the end handle and runs to
        // the end of the video. With total 60000 and end 45000, that takes 15150 ms. Otherwise it
        // runs on from the cursor itself.
        if (thumbPosition < endPosition) {
            fromX = endX;
            // The cursor's target is the right edge of the track.
            toX = trackWidth + sideMargin;
            pendingDuration = VideoEditSession.getInstance().getDurationValue() - endPosition;
            player.seekTo(endPosition);
        } else {
            fromX = cursor.getX();
            toX = trackWidth + sideMargin;
            pendingDuration = VideoEditSession.getInstance().getDurationValue() - thumbPosition;
            player.seekTo(thumbPosition);
        }
        animator = ObjectAnimator.ofFloat(cursor, "x", fromX, toX);
        if (pendingDuration > 0) {
            pendingDuration += 150;
            animator.setDuration(pendingDuration);
        } else {
            animator.setDuration(50);
        }
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                player.setPlayWhenReady(true);
                animationListener.onAnimationStart();
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // On completion, playback stops at the default position and the cursor slides back
                // to the left inset. thumbPosition becomes 0 only after that slide, right before
                // the end is reported.
                animator = null;
                player.setPlayWhenReady(false);
                player.seekToDefaultPosition();
                thumbPosition = player.getCurrentPosition();
                animateCursorX(cursor.getX(), sideMargin - cursor.getWidth() / 2f).addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        thumbPosition = 0;
                        animationListener.onAnimationEnd();
                    }
                });
                super.onAnimationEnd(animation);
            }
        });
        animateCursorX(cursor.getX(), fromX).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animator != null) {
                    animator.start();
                }
            }
        });
    }

    public void togglePause() {
        // Without an animator there is nothing to pause or cancel.
        if (animator == null) return;
        if (animator.isRunning()) {
            // A running animation is paused along with the player, and the reached position is
            // recorded so the play methods can resume from it.
            animator.pause();
            player.setPlayWhenReady(false);
            thumbPosition = player.getCurrentPosition();
        } else {
            // In any other state, such as during the 200 ms lead-in before the main animator
            // starts, the animator is cancelled and dropped, so the lead-in will not start it.
            animator.cancel();
            animator = null;
        }
    }

    protected void seekWithListener(int position, View selectedView) {
        // Only the latest view is kept. During a drag, several one-shot listeners pile up. The
        // first one to see a seek discontinuity records the position and clears selectedView, and
        // the rest find null and simply remove themselves.
        this.selectedView = selectedView;
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    if (VideoScrubBarSimple.this.selectedView == startHandle) {
                        // Positions are narrowed to int before being stored in the long fields.
                        startPosition = (int) player.getCurrentPosition();
                        startX = startHandle.getX() + sideMargin - cursor.getWidth() / 2f;
                        progressListener.onStartPositionChanged();
                    } else if (VideoScrubBarSimple.this.selectedView == endHandle) {
                        endPosition = (int) player.getCurrentPosition();
                        endX = endHandle.getX() - cursor.getWidth() / 2f;
                        progressListener.onEndPositionChanged();
                    } else if (VideoScrubBarSimple.this.selectedView == cursor) {
                        thumbPosition = (int) player.getCurrentPosition();
                        progressListener.onThumbPositionChanged();
                    }
                    VideoScrubBarSimple.this.selectedView = null;
                    player.removeListener(this);
                }
            }
        });
        // The seek is issued after the listener is added so that its own discontinuity is
        // observed.
        player.seekTo(position);
    }

    public void setMediaPlayer(ExoPlayer player) {
        this.player = player;
    }

    public long getThumbPosition() {
        return thumbPosition;
    }

    /**
     * Requires the handles from onSizeChanged. Cut mode clears their backgrounds, while trim mode
     * tints them with the selection color used for the mask.
     */
    public void setType(String type) {
        this.type = type;
        startHandle.setRotation(180f);
        endHandle.setRotation(180f);
        if (type.equals("cut")) {
            startHandle.setBackgroundColor(0);
            endHandle.setBackgroundColor(0);
        } else {
            startHandle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.opac_thumb_selection_color));
            endHandle.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.opac_thumb_selection_color));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlays are drawn after the children so they sit on top of the thumbnails: first
        // the mask, then the border lines, then the cursor bar.
        super.dispatchDraw(canvas);
        drawSelectionMask(canvas);
        drawBorderLines(canvas);
        drawCursor(canvas);
    }

    public void setOnAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void setOnProgressChangeListener(VideoScrubProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The parameter name differs from its type: this sets the listener that previewFromStartHandle
     * calls when it finishes.
     */
    public void setUpSeekPositionListener(SeekFinishListener progressListener) {
        this.seekPositionListener = progressListener;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the end position in ms as recorded by the most recent completed seek or
     * updateEndHandle call.
     */
    public long getEndPosition() {
        return endPosition;
    }

    /**
     * Returns the start position in ms as recorded by the most recent completed seek or
     * updateStartHandle call.
     */
    public long getStartPosition() {
        return startPosition;
    }
}
