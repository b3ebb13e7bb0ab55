/*
 * Pixelates the frame into hexagonal tiles. The fragment shader snaps each texture coordinate to
 * the center of the hexagon it falls in and samples the texture there, so each tile shows one flat
 * color. The Kotlin class stores the frame size and tile size and uploads them as float uniforms.
 */
package app.gl.filter

import android.opengl.GLES20
import app.filter.GlFilter

/**
 * Tile count comes from percentage alone: countY = 1 / percentage, and countX scales it by width /
 * height. So 0.01 on a 1080x1920 frame gives 100 grid units vertically and 56.25 horizontally. A
 * percentage of zero or less skips snapping and returns the image unchanged.
 */
class HexagonFilter : GlFilter("attribute highp vec4 aPosition;\nattribute highp vec4 aTextureCoord;\nvarying highp vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", """
            precision highp float;
            
            varying highp vec2 vTextureCoord;
            uniform lowp sampler2D sTexture;
            
            uniform float percentage;
            uniform float frameWidth;
            uniform float frameHeight;
            
            vec2 hexagon(vec2 uv){
                uv *= vec2(0.577350278, 1.0);
                float z = clamp(abs(mod(uv.x+floor(uv.y), 2.0)-1.0)*3.141592653-1.047197551, 0.0, 1.0);
                uv.y = floor(uv.y + z);
                uv.x = (floor(uv.x*0.5 + mod(uv.y, 2.0)*0.5) - mod(uv.y, 2.0)*0.5 + 0.5)*3.464101665;
                return uv;
            }
            
            void main(){
                vec2 uv = vTextureCoord;
                vec4 originalColor = texture2D(sTexture, uv);
                
                float countY = frameHeight / (frameHeight * percentage);
                float countX = countY * (frameWidth / frameHeight);
    
                if(percentage > 0.0) {
                    vec2 p = vec2(countX, countY);
                    uv = hexagon(uv * p) / p;
                }
    
                //gl_FragColor = vec4(texture2D(sTexture, uv).rgb, originalColor.a);
                gl_FragColor = texture2D(sTexture, uv);
            }
            
        """) {

    // Must be set through setSize before drawing, because the shader divides by frameHeight.
    private var frameWidth = 0
    private var frameHeight = 0
    // Tile height as a fraction of frame height; smaller values give more, smaller hexagons.
    private var percentage = 0.01f

    override fun uploadUniforms() {
        super.uploadUniforms()
        GLES20.glUniform1f(getHandle("frameWidth"), frameWidth.toFloat())
        GLES20.glUniform1f(getHandle("frameHeight"), frameHeight.toFloat())
        GLES20.glUniform1f(getHandle("percentage"), percentage)
    }

    override fun setSize(width: Int, height: Int) {
        super.setSize(width, height)
        frameWidth = width
        frameHeight = height
    }

    fun setPercentage(percentage: Float) {
        this.percentage = percentage
    }

    companion object
}
