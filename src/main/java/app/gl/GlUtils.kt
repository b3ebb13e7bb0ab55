package app.gl

import android.opengl.GLES20

object GlUtils {
    /**
     * Deletes the texture unless it is -1 (none); returns -1, the id of no texture.
     */
    @JvmStatic
    fun deleteTexture(textureId: Int): Int {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
        return -1
    }
}
