/*
 * Pixelates the frame into blocks in texture space. Each fragment samples the texture at the
 * corner of its block nearest the texture origin, so the whole block takes one color.
 */
package app.gl.filter

import android.opengl.GLES20
import app.filter.GlFilter

class PixelateFilter : GlFilter("attribute highp vec4 aPosition;\nattribute highp vec4 aTextureCoord;\nvarying highp vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", """
            precision mediump float;
            
            varying highp vec2 vTextureCoord;
            uniform lowp sampler2D sTexture;
            
            uniform highp float pixelateSize;
            
            void main(){
                vec2 texCoord = vTextureCoord;
                vec4 originalColor = texture2D(sTexture, texCoord);
                
                if(pixelateSize <= 0.0){
                    gl_FragColor = originalColor;
                    return;
                }
                
                vec2 resultUV = texCoord - mod(texCoord, pixelateSize);
                
                //gl_FragColor = vec4(texture2D(sTexture, resultUV).rgb, originalColor.a);
                gl_FragColor = texture2D(sTexture, resultUV);
            }
        """) {
    /**
     * Block size in texture coordinates, the same on both axes. A size of 0.05 gives 20 blocks per
     * axis, and a coordinate of 0.37 snaps to 0.37 - mod(0.37, 0.05) = 0.35. A size of zero or
     * less passes the image through unchanged.
     */
    private var pixelateSize = 0.05f

    override fun uploadUniforms() {
        super.uploadUniforms()
        GLES20.glUniform1f(getHandle("pixelateSize"), pixelateSize)
    }

    fun setPixelateSize(pixelateSize: Float) {
        this.pixelateSize = pixelateSize
    }

    companion object
}
