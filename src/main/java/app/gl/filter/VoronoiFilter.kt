/*
 * Breaks the frame into Voronoi cells. The fragment shader scatters one pseudo-random point per
 * grid square, finds the point nearest each pixel and samples the texture at that point, so every
 * cell shows a single color. The class holds the frame size and cell scale and uploads them as
 * float uniforms.
 */
package app.gl.filter

import android.opengl.GLES20
import app.filter.GlFilter

/**
 * Coordinates are stretched by width / height before scaling so cells stay roughly square: with
 * scale 20 on a 1080x1920 frame, st spans 11.25 by 20 grid units. The point for a square depends
 * only on its integer index, so the pattern is stable across frames. Only the 3x3 neighborhood of
 * squares is searched, and m_dist starts at 100, above any distance reachable there (each diff
 * component lies within (-2, 2)). The winning point st + diff is mapped back by undoing scale and
 * aspect before sampling.
 */
class VoronoiFilter : GlFilter("attribute highp vec4 aPosition;\nattribute highp vec4 aTextureCoord;\nvarying highp vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", """
            precision highp float;
            
            varying highp vec2 vTextureCoord;
            uniform lowp sampler2D sTexture;
            
            uniform float frameWidth;
            uniform float frameHeight;
            uniform float scale;
            
            highp vec2 random2( vec2 p ) {
                highp float a = 127.1;
                highp float b = 311.7;
                highp float c = 269.5;
                highp float d = 183.3;
                highp float e = 43758.5453;
                
                highp float v1 = dot(p, vec2(a, b));
                highp float v2 = dot(p, vec2(c, d));
                highp vec2 v3 = vec2(v1, v2);
                
                return fract(sin(v3) * e);
                //return fract( sin(vec2(dot(p,vec2(127.1,311.7)),dot(p,vec2(269.5,183.3))))*43758.5453 );
            }
            
            void main(){
                vec2 texCoord = vTextureCoord;
                vec4 originalColor = texture2D(sTexture, texCoord);
                
                vec2 st = texCoord;
                st.x *= frameWidth / frameHeight;
                st *= scale;
                
                vec2 i_st = floor(st);
                vec2 f_st = fract(st);
                float m_dist = 100.;  // minimum distance
                vec2 uv = st;
                for(int y = -1; y <= 1; ++y){
                    for(int x = -1; x <= 1; ++x){
                        vec2 neighbor = vec2(float(x),float(y));
                        vec2 point = random2(i_st + neighbor);
                        //point = 0.5 + 0.5*sin(t + 6.2831*point);
                        
                        vec2 diff = neighbor + point - f_st;
                        float dist = length(diff);
            
                        // Keep the closer distance
                        if(dist < m_dist){
                            m_dist = dist;
                            uv = st + diff;
                        }
                    }
                }
                
                uv /= scale;
                uv.x /= frameWidth / frameHeight;
                
                //gl_FragColor = vec4(texture2D(sTexture, uv).rgb, originalColor.a);
                gl_FragColor = texture2D(sTexture, uv);
            }
        """) {
    // Stays 0 until setSize runs. The shader divides by frameHeight for aspect correction,
    // so the size must be known before drawing.
    private var frameWidth = 0
    private var frameHeight = 0
    // Number of grid squares along the frame's height; larger values give more, smaller cells.
    private var scale = 20.0f

    override fun uploadUniforms() {
        super.uploadUniforms()
        GLES20.glUniform1f(getHandle("frameWidth"), frameWidth.toFloat())
        GLES20.glUniform1f(getHandle("frameHeight"), frameHeight.toFloat())
        GLES20.glUniform1f(getHandle("scale"), scale)
    }

    override fun setSize(width: Int, height: Int) {
        super.setSize(width, height)
        frameWidth = width
        frameHeight = height
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    companion object
}
