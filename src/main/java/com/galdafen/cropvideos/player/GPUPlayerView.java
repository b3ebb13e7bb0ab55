package com.galdafen.cropvideos.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;

import androidx.media3.exoplayer.ExoPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.filter.GlFilter;
import video.VideoSurfaceView;

/**
 * The GL video preview of the editor and its tool screens: an ExoPlayer decodes into the
 * renderer's surface, and the frame is drawn through the GlFilter set here (transform, filter,
 * blur). Its size follows the video size and rotation given to setVideoSize.
 */
public class GPUPlayerView extends VideoSurfaceView {
    private ExoPlayer player;
    private Surface surface;
    private GlFilter glFilter;

    public GPUPlayerView(Context context) {
        this(context, null);
    }

    public GPUPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The surface is made on the GL thread; the player is handed it on the main thread.
        setRenderingSurfaceAvailableListener(newSurface -> post(() -> {
            surface = newSurface;
            if (player != null) {
                player.setVideoSurface(surface);
            }
        }));
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    /**
     * Binds the player to the preview surface (null unbinds); releasing the old one is the
     * caller's.
     */
    public void setPlayer(ExoPlayer player) {
        this.player = player;
        if (player != null && surface != null) {
            player.setVideoSurface(surface);
        }
    }

    /**
     * The shown frame's size (crop size) and the rotation in degrees; at 90 and 270 the view takes
     * the turned aspect.
     */
    public void setVideoSize(float width, float height, float rotation) {
        boolean sideways = rotation == 90 || rotation == 270;
        setVideoWidth((int) (sideways ? height : width));
        setVideoHeight((int) (sideways ? width : height));
        setVideoAspect(sideways ? height / width : width / height);
        requestLayout();
    }

    public GlFilter getGlFilter() {
        return glFilter;
    }

    /**
     * The renderer swaps it in on the GL thread (releasing the one before) and redraws.
     */
    public void setGlFilter(GlFilter glFilter) {
        this.glFilter = glFilter;
        setDrawer(glFilter, true);
    }

    /**
     * Reads the shown frame on the GL thread and hands it to the callback on the main thread.
     */
    public void captureBitmap(Context context, BitmapCallback callback) {
        queueEvent(() -> {
            int width = getWidth();
            int height = getHeight();
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels.rewind();
            bitmap.copyPixelsFromBuffer(pixels);
            // GL rows run bottom to top.
            Matrix flip = new Matrix();
            flip.preScale(1f, -1f);
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
            new Handler(context.getMainLooper()).post(() -> callback.onBitmap(upright));
        });
    }

    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }
}
