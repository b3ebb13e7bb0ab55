/*
 * Draws a bitmap across the output through a scale matrix and paints any point that falls outside
 * the bitmap with borderColor. On each draw, uploadUniforms rebuilds the matrix from the source
 * size, set by setBitmap or setSize, and the output size from getWidth and getHeight; the fragment
 * shader applies it to texture coordinates centered on 0.5, then tests them against 0 to 1. The
 * bitmap becomes a texture only in initialize, and draw does nothing until then.
 */
package blurfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import java.nio.FloatBuffer;

import app.filter.GlFilter;
import app.gl.util.TextureLoader;
import framebuffer.FrameBuffer;

class ClampBorderFilter extends GlFilter {

    /**
     * -1 means no texture is loaded, and draw skips while it holds.
     */
    private int textureId = -1;
    /**
     * Reset to identity and rebuilt on every uploadUniforms, then sent as transformMatrix.
     */
    private final float[] transform = new float[16];
    /**
     * Source size from setBitmap or setSize, whichever ran last; the output size comes from
     * getWidth and getHeight.
     */
    private int width;
    private int height;
    private Bitmap bitmap;
    /**
     * All zero is transparent black, so outside the bitmap the drawn alpha is 0.
     */
    private float[] borderColor = {0, 0, 0,0};

    private int fitMode = 0;

    ClampBorderFilter() {
        // A point counts as inside only when both coordinates lie strictly between 0 and 1; uv
        // moves to center 0.5 before the matrix and back after, so scaling acts about the middle.
        super("attribute highp vec4 aPosition;\n" +
                "attribute highp vec4 aTextureCoord;\n" +
                "varying highp vec2 vTextureCoord;\n" +
                "void main() {\n" +
                "gl_Position = aPosition;\n" +
                "vTextureCoord = aTextureCoord.xy;\n" +
                "}\n", "   precision highp float;\n" +
                "   varying highp vec2 vTextureCoord;\n" +
                "   uniform lowp sampler2D sTexture;\n" +
                "   uniform mat4 transformMatrix;\n" +
                "   uniform vec4 borderColor;\n"+
                "\n" +
                "vec4 getClampToBorderColor(vec2 uv, vec4 color) {\n" +
                "    float d = (step(1.0, uv.x) < 1.0 && step(uv.x, 0.0) < 1.0 && step(1.0, uv.y) < 1.0 && step(uv.y, 0.0) < 1.0) \n" +
                "            ? 1.0 : 0.0;\n" +
                "    return mix(color, texture2D(sTexture, uv.xy), d);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "void main() {\n" +
                "   vec4 uv = vec4(vTextureCoord.xy,1.0,0.0);\n" +
                "   uv -= vec4(0.5,0.5,0.0,0.0);\n"+
                "   uv =  transformMatrix * uv;\n" +
                "   uv += vec4(0.5,0.5,0.0,0.0);\n"+
                "   gl_FragColor = getClampToBorderColor(uv.xy, borderColor);\n" +
                "}");
    }

    /**
     * Largest size with the given aspect inside the viewport: 1920x1080 with aspect 4/3 gives
     * 1440x1080, with aspect 2 gives 1920x960.
     */
    private Size fitWidth(int viewPortWidth, int viewPortHeight, float srcTargetAspect) {
        int newWidth = (int)((float)viewPortWidth / srcTargetAspect);
        int width;
        int height;
        if (newWidth > viewPortHeight) {
            width = (int)((float)viewPortHeight * srcTargetAspect);
            height = viewPortHeight;
        } else {
            width = viewPortWidth;
            height = newWidth;
        }

        return new Size( width, height);
    }

    /**
     * Gives the same fitted size as fitWidth, but takes the height before the width.
     */
    private Size fitHeight(int viewPortHeight, int viewPortWidth, float srcTargetAspect) {
        int newWith = (int)((float)viewPortHeight * srcTargetAspect);
        int width;
        int height;
        if (newWith > viewPortWidth) {
            width = viewPortWidth;
            height = (int)((float)viewPortWidth / srcTargetAspect);
        } else {
            width = newWith;
            height = viewPortHeight;
        }

        return new Size( width, height);
    }


    private void uploadBitmap(Bitmap bitmap) {
        this.textureId =  TextureLoader.loadTexture( bitmap, this.textureId, false);

    }

    private void resetTransform() {
        Matrix.setIdentityM( this.transform, 0);
    }

    /**
     * Covers the output with the bitmap's proportions kept, cropping the rest: a 4:3 bitmap on
     * 1920x1080 gives factors 1.333 and 1, so setScale(1, 0.75) shows texture v from 0.125 to
     * 0.875 and crops an eighth at top and bottom.
     */
    private void computeFillTransform(int orgWidth, int orgHeight, int vpWidth, int vpHeight) {
        float matrixWidth = 1.0f;
        float matrixHeight = 1.0f;
        float targetAspect = (float)orgWidth / (float)orgHeight;

        if(((float)vpWidth / (float)vpHeight) >= 1.0) {
            Size targetFitSize = fitWidth( vpWidth, vpHeight, targetAspect);
            matrixWidth = (float)vpWidth / (float)targetFitSize.getWidth();
            matrixHeight = (float)vpHeight / (float)targetFitSize.getHeight();

        } else {
            Size targetFitSize = fitHeight( vpHeight, vpWidth, targetAspect);
            matrixWidth = (float)vpWidth / (float)targetFitSize.getWidth();
            matrixHeight =  (float)vpHeight / (float)targetFitSize.getHeight();


        }

        // The inverse factors are applied to the opposite axes
        setScale(1/matrixHeight,1/matrixWidth);

    }

    /**
     * Stretches one axis only, picked by the output's orientation, with a square output counted as
     * landscape: a 4:3 bitmap on 1920x1080 gets stretchWidth 1.333, so u spans about -0.167 to
     * 1.167 and 240-pixel side bands show borderColor.
     */
    private void computeFitTransform(int orgWidth, int orgHeight, int vpWidth, int vpHeight) {
        float stretchWidth = 1.0f;
        float stretchHeight = 1.0f;

        float targetAspect = (float)orgWidth / (float)orgHeight;
        float currentAspect = (float)vpWidth / (float)vpHeight;
        if(currentAspect >= 1) {
            Size targetFitSize = fitWidth( vpWidth, vpHeight, targetAspect);
            stretchWidth =  (float)vpWidth / (float)targetFitSize.getWidth();
            stretchHeight =  1.0f;
        } else {
            Size targetFitSize = fitHeight( vpHeight, vpWidth, targetAspect);
            stretchWidth =1.0f;
            stretchHeight = (float)vpHeight / (float)targetFitSize.getHeight();
        }

        setScale(stretchWidth,stretchHeight);
    }



    /**
     * Right-multiplies the transform by a diagonal scale; diagonal matrices commute, so the order
     * of setScale calls does not change the result.
     */
    private void setScale(float stretchWidth,float stretchHeight){
        float[] mat = new float[16];
        Matrix.setIdentityM( mat, 0);
        mat[0] = stretchWidth;
        mat[5] = stretchHeight;

        float[] transform = this.transform;
        Matrix.multiplyMM(transform, 0, transform, 0, mat, 0);
    }

    private void computeTransform(int orgWidth, int orgHeight, int vpWidth, int vpHeight) {

        resetTransform();
        if(this.fitMode != 1) {
            computeFitTransform(orgWidth, orgHeight, vpWidth, vpHeight);
        } else {
            computeFillTransform(orgWidth, orgHeight, vpWidth, vpHeight);
        }

        // Flip vertically
        setScale( 1.0f, -1.0f);


    }

    @Override
    public void draw(int timestamp, FrameBuffer frameBuffer) {
        // Nothing is drawn before initialize uploads a bitmap or after release.
        if (this.textureId != -1) {
            this.useProgram();
            GLES20.glActiveTexture(33984);
            GLES20.glBindTexture(3553, this.textureId);
            GLES20.glUniform1i( this.getHandle("sTexture"), 0);
            // Must run before transformMatrix is sent, since it recomputes the transform for the
            // current sizes.
            this.uploadUniforms();
            GLES20.glUniformMatrix4fv( this.getHandle("transformMatrix"), 1, false, this.transform, 0);
            GLES20.glUniform4fv( this.getHandle("borderColor"), 1, FloatBuffer.wrap(this.borderColor));
            this.drawQuad();
        }

    }

    @Override
    protected void uploadUniforms() {
        super.uploadUniforms();
        // Recomputing on each draw makes a new source or output size take effect on the next
        // frame.
        this.computeTransform(this.width, this.height, this.getWidth(), this.getHeight());
    }

    @Override
    public void release() {
        super.release();
        // Resetting to -1 makes draw skip and lets a later initialize upload again.
        if (textureId != -1){
            GLES20.glDeleteTextures(
                    1, new int[] { this.textureId}, 0
            );
            textureId = -1;
        }

    }


    @Override
    public void initialize() {
        super.initialize();
        Bitmap bitmap =this.bitmap;
        // Only a bitmap set before initialize is uploaded. A bitmap set afterwards waits for the next
        // initialize.
        if (bitmap != null) {
            this.uploadBitmap(bitmap);
        }
    }

    public void setBitmap(Bitmap bitmap){
        // The bitmap must be non-null since its size is read at once; that size replaces any from
        // setSize.
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    public void setSize(Size size){
        // Changes the size the fit or fill math uses without touching the uploaded texture.
        this.width = size.getWidth();
        this.height = size.getHeight();
    }

    public void setFitMode(int mode){
        if(mode == 1){
            this.fitMode = 1;
        } else {
            this.fitMode = 0;
        }
    }
}
