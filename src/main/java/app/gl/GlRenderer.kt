/*
 * Renders each frame in two passes: the subclass first draws into an offscreen sourceFbo, then
 * that texture is composited as a blended quad onto the screen or a given framebuffer. If a
 * GlFilter is set, it sits between the passes and writes into delegateFbo. Other threads hand work
 * over through post; onDrawFrame drains the queue on the GL thread before drawing.
 * onSurfaceCreated must run before onSurfaceChanged, because it creates the buffer and quad that
 * onSizeChanged and drawFrame dereference with !!.
 */
package app.gl

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Size
import app.filter.GlFilter
import framebuffer.FrameBuffer
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

abstract class GlRenderer : GLSurfaceView.Renderer {
    /**
     * Atomic, so sizes written on the GL thread in onSurfaceChanged can be read through the
     * getters from any thread.
     */
    private var surfaceWidth = AtomicInteger(0)
    private var surfaceHeight = AtomicInteger(0)
    private var surfaceSize: Size? = null
    private var pendingAction: Runnable? = null
    private val taskQueue: Queue<Runnable> = LinkedList()
    private val frameLock = Any()

    /**
     * Size of the offscreen buffers and the filter, set in onSizeChanged; the on-screen viewport
     * uses the surface size instead.
     */
    var frameWidth = 0
        private set
    var frameHeight = 0
        private set

    private var viewX = 0
    private var viewY = 0
    private var flipX = false
    private var flipY = false
    private var surfaceReady = false

    private var sourceFbo: FrameBuffer? = null
    private var delegateFbo: FrameBuffer? = null
    private var delegate: GlFilter? = null

    private var quad: QuadRenderer? = null

    private val modelMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    private var pivotX = 0.5f
    private var pivotY = 0.5f
    private var centered = true

    fun getSurfaceWidth() = surfaceWidth.get()
    fun getSurfaceHeight() = surfaceHeight.get()

    fun getWidth() = getSurfaceWidth()
    fun getHeight() = getSurfaceHeight()

    /**
     * Maps the frame rectangle at (viewX, viewY), given in surface pixels, to clip space. For a
     * 1080x1920 surface and frame at 0,0 this gives x from -1 to 1 and y from 1 at the top to -1
     * at the bottom.
     */
    private fun drawLayer(input: FrameBuffer, target: FrameBuffer?) {
        onPrepareFbo(input)
        if (target != null) {
            target.bind()
        } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
        GLES20.glViewport(0, 0, getWidth(), getHeight())

        // When not centered, the target stays bound with its viewport set, but nothing is drawn
        // and onFrameDrawn is skipped.
        if (!centered) {
            return
        }

        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0)

        val sx = if (flipX) -1f else 1f
        val sy = if (flipY) -1f else 1f
        Matrix.scaleM(mvpMatrix, 0, sx, sy, 1f)

        val x = viewX.toFloat()
        val y = viewY.toFloat()
        val w = x + frameWidth
        val h = y + frameHeight

        val cx1 = toClipX(x)
        val cy1 = toClipY(y)
        val cx2 = toClipX(w)
        val cy2 = toClipY(h)

        // Five floats per vertex: clip x, y, z, then texture u, v, with v=1 on the top edge so the
        // framebuffer image comes out upright.
        val vertices = floatArrayOf(
            cx1, cy1, 0f, 0f, 1f,
            cx2, cy1, 0f, 1f, 1f,
            cx1, cy2, 0f, 0f, 0f,
            cx2, cy2, 0f, 1f, 0f
        )

        // The texture is drawn onScreen using alpha blending
        enableBlend()
        quad!!.draw(
            input.textureId,
            vertices,
            mvpMatrix,
            frameWidth.toFloat() / frameHeight
        )
        disableBlend()

        onFrameDrawn(target)
    }

    open fun onDrawFbo(drawingFbo: FrameBuffer) {}

    open fun onPrepareFbo(selfFbo: FrameBuffer) {}

    open fun onFrameDrawn(target: FrameBuffer?) {}

    private fun toClipX(value: Float) = mapRange(value, 0f, getWidth().toFloat(), -1f, 1f)
    /**
     * Pixel y grows downward while clip y grows upward, so 0 maps to 1; with height 1920, y=480
     * gives 480*(-2)/1920+1 = 0.5.
     */
    private fun toClipY(value: Float) = mapRange(value, 0f, getHeight().toFloat(), 1f, -1f)
    protected fun mapRange(
        value: Float,
        inMin: Float,
        inMax: Float,
        outMin: Float,
        outMax: Float
    ) = (value - inMin) * (outMax - outMin) / (inMax - inMin) + outMin

    fun setFlipY(flip: Boolean) {
        flipY = flip
    }

    /**
     * Cancels any earlier swap that has not run yet, so only the latest filter is applied. The
     * task runs on the GL thread: it releases the old filter, then initializes and sizes the new
     * one and its framebuffer to the frame. Passing null also frees delegateFbo.
     */
    fun setRenderer(filter: GlFilter?) {
        lastPostedTask?.let {
            removeTask(it)
        }
        val task = Runnable {
            delegate?.release()
            delegate = null

            if (filter != null) {
                delegate = filter
                filter.initialize()
                filter.setSize(frameWidth, frameHeight)

                if (delegateFbo == null) {
                    delegateFbo = FrameBuffer()
                }
                delegateFbo!!.setSize(frameWidth, frameHeight)
            } else {
                delegateFbo?.release()
                delegateFbo = null
            }
        }
        lastPostedTask = task
        post(task)
    }

    fun post(runnable: Runnable) {
        synchronized(taskQueue) {
            taskQueue.add(runnable)
        }
    }

    fun removeTask(runnable: Runnable?) {
        synchronized(taskQueue) {
            taskQueue.remove(runnable)
        }
    }

    /**
     * The queue lock is reentrant, so a task that posts another task extends the same drain loop,
     * which runs until the queue is empty.
     */
    final override fun onDrawFrame(gl: GL10?) {
        // Run the pending action, then all queued tasks, before drawing the frame
        synchronized(frameLock) {
            pendingAction?.run()
            pendingAction = null
        }
        synchronized(taskQueue) {
            while (taskQueue.isNotEmpty()) {
                taskQueue.poll()?.run()
            }
        }
        drawFrame(null)
    }

    fun drawFrame(target: FrameBuffer?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glClearColor(0f, 0f, 0f, 0f)

        sourceFbo!!.bind()
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glViewport(0, 0, frameWidth, frameHeight)

        onDrawFbo(sourceFbo!!)

        // Without a filter the source texture goes straight to the target; otherwise the filtered
        // copy in delegateFbo is drawn.
        if (delegate == null) {
            drawLayer(sourceFbo!!, target)
        } else {
            // delegateFbo receives the filtered result
            delegateFbo!!.bind()
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            GLES20.glViewport(0, 0, frameWidth, frameHeight)

            // Apply the filter to the source texture and render the result onto delegateFbo
            delegate!!.draw(sourceFbo!!.textureId, delegateFbo)

            // Draw delegateFbo texture
            drawLayer(delegateFbo!!, target)
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        surfaceReady = true
        if (sourceFbo == null) {
            sourceFbo = FrameBuffer()
        }

        if (quad == null) {
            quad = QuadRenderer()
        }

        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    final override fun onSurfaceChanged(gl: GL10?, newWidth: Int, newHeight: Int) {
        surfaceWidth.set(newWidth)
        surfaceHeight.set(newHeight)
        synchronized(frameLock) {
            surfaceSize?.let {
                onSizeChanged(it.width, it.height)
            } ?: run {
                onSizeChanged(newWidth, newHeight)
            }
        }
    }

    /**
     * Example: 1080x1920 gives ratio 0.5625. With the eye at z=5 and the near plane at 5, the z=0
     * plane spans ±0.5625 by ±1.
     */
    open fun onSizeChanged(width: Int, height: Int) {
        this.frameWidth = width
        this.frameHeight = height
        sourceFbo!!.setSize(width, height)
        quad!!.initialize()
        quad!!.setSize(width, height)

        delegate?.initialize()
        delegate?.setSize(width, height)
        delegateFbo?.setSize(width, height)

        val ratio = width.toFloat() / height
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, 5f, 7f)

        Matrix.setIdentityM(modelMatrix, 0)
    }

    /**
     * GL_ONE with GL_ONE_MINUS_SRC_ALPHA is premultiplied-alpha blending, so the source colour is
     * not multiplied by alpha again.
     */
    protected fun enableBlend() {
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }

    protected fun disableBlend() {
        GLES20.glDisable(GLES20.GL_BLEND)
    }

    private var lastPostedTask: Runnable? = null
}
