/*
 * Renders a frame as a field of dots. The fragment shader divides the image into a grid, places
 * two pseudo-random circles in each cell, and fills every pixel inside a circle with the texture
 * color at that circle's center. Pixels outside every circle are left white. The Kotlin side only
 * holds the frame size and radius and pushes them as uniforms, so setSize and setCircleRadius must
 * run before uploadUniforms for a draw to use them.
 */
package app.gl.filter

import android.opengl.GLES20
import app.filter.GlFilter

/**
 * The shader sizes the grid from the shorter side: for a 1080x1920 frame and radius 0.02, columns
 * = ceil(1 / (0.02 * 2)) = 25, rows = ceil(1920 / 1080 * 25) = 45, and the radius in pixels is
 * 1080 * 0.02 = 21.6. Circle centers come from a hash of the cell index and land in [0.1, 0.9) of
 * the cell, so they stay fixed between frames. Only the pixel's own cell and its eight neighbors
 * are checked. Distances are measured in pixels so circles stay round on non-square frames, and
 * when several circles cover a pixel the nearest center wins.
 */
class CircleFilter : GlFilter("attribute highp vec4 aPosition;\nattribute highp vec4 aTextureCoord;\nvarying highp vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n", """
            precision highp float;
            
            varying highp vec2 vTextureCoord;
            uniform lowp sampler2D sTexture;
            
            uniform float frameWidth;
            uniform float frameHeight;
            uniform float circleRadius;
            
            // Function to generate a random float between 0 and 1 based on a seed
            float random(vec2 seed) {
                highp float a = 12.9898;
                highp float b = 78.233;
                highp float c = 43758.5453;
                highp float dt= dot(seed.xy ,vec2(a,b));
                highp float sn= mod(dt,3.14);
                highp float ssn = sin(sn);
                return fract(ssn * c);
                //return fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453);
            }
            
            int iMin(int a, int b){
                if(a < b) return a;
                else return b;
            }
            
            int iMax(int a, int b){
                if(a > b) return a;
                else return b;
            }
            
            void main(){
                vec2 texCoord = vTextureCoord;
                vec4 originalColor = texture2D(sTexture, texCoord);
      
                vec4 defaultColor = vec4(1.0, 1.0, 1.0, originalColor.a);
                int numCircles = 2;
                
                if(circleRadius <= 0.0){
                   gl_FragColor = defaultColor;
                   return;
                }
                
                int numCols;
                int numRows;
                float circleRadiusNonNormalized = circleRadius * frameWidth;

                if(frameWidth < frameHeight){
                   numCols = int(ceil(1.0 / (circleRadius * float(numCircles))));
                   numRows = int(ceil(frameHeight / frameWidth * float(numCols)));
                   circleRadiusNonNormalized = frameWidth * circleRadius;
                }else {
                   numRows = int(ceil(1.0 / (circleRadius * float(numCircles))));
                   numCols = int(ceil(frameWidth / frameHeight * float(numRows)));
                   circleRadiusNonNormalized = frameHeight * circleRadius;
                }
                
                // Calculate the size of each grid cell in normalized coordinates
                float cellWidth = 1.0 / float(numCols);
                float cellHeight = 1.0 / float(numRows);
                
                // Calculate the cell index (row and column)
                int cellColIndex = iMin(int(floor(texCoord.x / cellWidth)), numCols - 1);
                int cellRowIndex = iMin(int(floor(texCoord.y / cellHeight)), numRows - 1);
                
                // Determine neighboring start and end cell indices
                int startColIndex = iMax(cellColIndex - 1, 0);
                int endColIndex = iMin(cellColIndex + 1, numCols - 1);
                int startRowIndex = iMax(cellRowIndex - 1, 0);
                int endRowIndex = iMin(cellRowIndex + 1, numRows - 1);
                
                // Set default color
                vec4 result = defaultColor; 
                
                float closeDistance = circleRadiusNonNormalized;
    
                for(int x = startColIndex; x <= endColIndex; x++){
                    for(int y = startRowIndex; y <= endRowIndex; y++){
                        
                        // Calculate a unique seed for each cell
                        vec2 cellSeed = vec2(float(x), float(y));
            
                        // Calculate the random circle positions within the grid cell
                        for (int i = 0; i < numCircles; i++) {
                        
                            // Randomized circle center within the cell using the cell's unique seed
                            vec2 center = vec2(
                                (float(x) + random(cellSeed + vec2(float(i))) * 0.8 + 0.1) * cellWidth,
                                (float(y) + random(cellSeed + vec2(float(i) * 1.5)) * 0.8 + 0.1) * cellHeight
                            );
                            //vec2 center = vec2(0.0, 0.0);
            
                            vec2 frameSize = vec2(frameWidth, frameHeight);
                            float distance = length(texCoord * frameSize - center * frameSize);
                            
                            if (distance <= circleRadiusNonNormalized && distance < closeDistance) {
                                // Inside the circle, set the color to the texture color
                                //result = vec4(texture2D(sTexture, center).rgb, originalColor.a);
                                result = texture2D(sTexture, center);
                                closeDistance = distance; 
                            }
                        }
                      
                    }
                }
                
                gl_FragColor = result;
            }
        """) {
    // Must be set through setSize before drawing, because the grid size and pixel distances
    // depend on both dimensions.
    private var frameWidth = 0
    private var frameHeight = 0
    // Radius as a fraction of the frame's shorter side, which also sets the grid density at about
    // 1 / (2 * radius) cells across that side. The shader treats zero or a negative value as no
    // circles and outputs plain white, keeping the source alpha.
    private var circleRadius = 0.02f

    // Sends the three values after the base filter's own uniforms every time uniforms are
    // uploaded. Sizes are converted to float because the shader declares them as float uniforms.
    override fun uploadUniforms() {
        super.uploadUniforms()
        GLES20.glUniform1f(getHandle("frameWidth"), frameWidth.toFloat())
        GLES20.glUniform1f(getHandle("frameHeight"), frameHeight.toFloat())
        GLES20.glUniform1f(getHandle("circleRadius"), circleRadius)
    }

    // Keeps the base class's sizing and also records the dimensions the shader needs for its grid
    // and pixel distances.
    override fun setSize(width: Int, height: Int) {
        super.setSize(width, height)
        frameWidth = width
        frameHeight = height
    }

    // The value is neither validated nor clamped, and it takes effect on the next uniform upload.
    fun setCircleRadius(circleRadius: Float) {
        this.circleRadius = circleRadius
    }

    companion object
}
