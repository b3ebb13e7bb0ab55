/*
 * Draws the subclass's texture, named by getTextureId, into the source framebuffer on every frame,
 * using its own model, view and projection matrices separate from the base class's.
 * onSurfaceCreated creates the quad renderer and places the camera at z=5 looking at the origin.
 * onSizeChanged, which must come after it, initializes the quad and builds a frustum for the
 * aspect ratio. onDrawFbo then combines the three matrices and applies the optional mirroring
 * before drawing.
 */
package app.gl

import android.opengl.Matrix
import framebuffer.FrameBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

abstract class FilterGlRenderer : GlRenderer() {
    private var flipX2 = false
    private var flipY2 = false

    private var quadRenderer: QuadRenderer? = null

    private val modelMatrix2 = FloatArray(16)
    private val viewMatrix2 = FloatArray(16)
    private val projectionMatrix2 = FloatArray(16)
    private val mvpMatrix2 = FloatArray(16)

    abstract fun getTextureId(): Int

    override fun onDrawFbo(drawingFbo: FrameBuffer) {
        super.onDrawFbo(drawingFbo)

        Matrix.multiplyMM(mvpMatrix2, 0, viewMatrix2, 0, modelMatrix2, 0)
        Matrix.multiplyMM(mvpMatrix2, 0, projectionMatrix2, 0, mvpMatrix2, 0)

        val sx = if (flipX2) -1f else 1f
        val sy = if (flipY2) -1f else 1f
        // A scale of -1 on Y flips the quad vertically; flipX2 is never set here, so X always
        // keeps a scale of 1.
        Matrix.scaleM(mvpMatrix2, 0, sx, sy, 1f)

        quadRenderer!!.draw(
            getTextureId(),
            null,
            mvpMatrix2,
            frameWidth.toFloat() / frameHeight
        )
    }

    fun setMirrorY(mirror: Boolean) {
        flipY2 = mirror
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        super.onSurfaceCreated(gl, config)
        if (quadRenderer == null) {
            quadRenderer = QuadRenderer()
        }
        Matrix.setLookAtM(viewMatrix2, 0, 0f, 0f, 5f, 0f, 0f, 0f, 0f, 1f, 0f)
    }

    override fun onSizeChanged(width: Int, height: Int) {
        super.onSizeChanged(width, height)
        quadRenderer!!.initialize()
        quadRenderer!!.setSize(width, height)

        val ratio = width.toFloat() / height
        Matrix.frustumM(projectionMatrix2, 0, -ratio, ratio, -1f, 1f, 5f, 7f)

        Matrix.setIdentityM(modelMatrix2, 0)
    }
}
