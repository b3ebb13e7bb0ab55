package app.gl

import android.graphics.Bitmap
import app.gl.util.TextureLoader
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Use for drawing a single bitmap onScreen.
 */
open class BitmapGlRenderer : FilterGlRenderer() {
    private var textureId = -1

    init {
        // Bitmap rows run top to bottom while GL textures start at the bottom, so Y is mirrored by
        // default.
        setMirrorY(true)
    }

    private var currentBitmap: Bitmap? = null

    /**
     * @return Current texture bitmap
     */
    open val bitmap: Bitmap?
        get() = currentBitmap

    private val bitmapLock = Any()

    /**
     * @param bitmap The new bitmap that will be uploaded for drawing in the next frame.
     */
    open fun setBitmap(bitmap: Bitmap?) {
        synchronized(bitmapLock) {
            this.currentBitmap = bitmap
        }
        pendingUpdate?.let(::removeTask)
        val update = Runnable {
            uploadTexture()
        }
        pendingUpdate = update
        post(update)
    }

    override fun getTextureId(): Int = textureId

    /**
     * A new surface needs the texture uploaded again.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        super.onSurfaceCreated(gl, config)
        uploadTexture()
    }

    private fun uploadTexture() {
        textureId = GlUtils.deleteTexture(textureId)
        // The lock is held during the upload so setBitmap cannot swap the bitmap partway through.
        synchronized(bitmapLock) {
            bitmap?.let {
                textureId = TextureLoader.loadTexture(it, -1, false)
            }
        }
    }

    private var pendingUpdate: Runnable? = null
}
