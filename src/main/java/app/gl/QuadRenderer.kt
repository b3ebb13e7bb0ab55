package app.gl

import android.opengl.GLES20
import app.filter.GlFilter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Draws a 2D texture on a quad through a model-view-projection matrix. The quad's x is scaled by
 * the frame's aspect ratio, which the renderers' frustum (x in ±ratio) undoes. vertices are x, y,
 * z, u, v per corner as a triangle strip; null draws the full-frame quad.
 */
class QuadRenderer : GlFilter(
    "uniform mat4 uMVPMatrix;\n" +
        "uniform float uCRatio;\n" +
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTextureCoord;\n" +
        "varying highp vec2 vTextureCoord;\n" +
        "void main() {\n" +
        "vec4 scaledPos = aPosition;\n" +
        "scaledPos.x = scaledPos.x * uCRatio;\n" +
        "gl_Position = uMVPMatrix * scaledPos;\n" +
        "vTextureCoord = aTextureCoord.xy;\n" +
        "}\n",
    DEFAULT_FRAGMENT_SHADER
) {

    fun draw(texture: Int, vertices: FloatArray?, mvpMatrix: FloatArray, aspectRatio: Float) {
        useProgram()
        GLES20.glUniformMatrix4fv(getHandle("uMVPMatrix"), 1, false, mvpMatrix, 0)
        GLES20.glUniform1f(getHandle("uCRatio"), aspectRatio)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(getHandle("sTexture"), 0)
        if (vertices == null) {
            drawQuad()
            return
        }
        val data = ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        data.put(vertices).position(0)
        val position = getHandle("aPosition")
        val textureCoord = getHandle("aTextureCoord")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, data)
        data.position(3)
        GLES20.glEnableVertexAttribArray(textureCoord)
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 20, data)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertices.size / 5)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(textureCoord)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }
}
