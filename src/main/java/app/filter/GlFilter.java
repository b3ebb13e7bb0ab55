/*
 * Compiles a vertex and fragment shader pair into a GL program and draws one texture through it
 * onto a quad that covers the whole viewport. initialize builds the program, uploads the quad to a
 * vertex buffer and caches locations. draw binds the texture to unit 0, lets uploadUniforms send
 * extra values, then draws the quad. deleteProgram, which initialize and release both call, resets
 * every GL id and the location cache, so a filter can be initialized again. All calls need a
 * current GL context on the calling thread.
 */
package app.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

import app.gl.util.CharMapper;
import framebuffer.FrameBuffer;

/**
 * The GL shader filter base: a vertex and a fragment shader drawn over a full-frame quad that
 * samples one 2D texture (sTexture). Lifecycle, on the GL thread: initialize (compile, link,
 * cache locations), setSize (output size), draw (per frame; uploadUniforms is the subclasses'
 * hook), release. Shader text stored encoded ("vShader_en_"/"fShader_en_") is passed through
 * CharMapper.
 */
public class GlFilter {
    /**
     * Passes aPosition straight through as clip coordinates and hands the xy of aTextureCoord to
     * the fragment shader.
     */
    public static final String DEFAULT_VERTEX_SHADER = ""
            + "attribute highp vec4 aPosition;\n"
            + "attribute highp vec4 aTextureCoord;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "gl_Position = aPosition;\n"
            + "vTextureCoord = aTextureCoord.xy;\n"
            + "}\n";

    public static final String DEFAULT_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 vTextureCoord;\n"
            + "uniform lowp sampler2D sTexture;\n"
            + "void main() {\n"
            + "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /**
     * x, y, z, u, v per corner, drawn as a triangle strip.
     */
    private static final float[] QUAD = {
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f
    };
    private static final int FLOAT_SIZE = 4;
    /**
     * Each corner is 5 floats of 4 bytes, so corners are 20 bytes apart. The texture coordinates
     * start 12 bytes in, after x, y and z.
     */
    private static final int STRIDE = 5 * FLOAT_SIZE;

    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    private int program;
    private int vertexShader;
    private int fragmentShader;
    private int vertexBuffer;
    private int width;
    private int height;
    /**
     * Location cache keyed by attribute or uniform name. It belongs to the current program and is
     * emptied whenever that program is deleted.
     */
    private final HashMap<String, Integer> handles = new HashMap<>();

    public GlFilter() {
        this(DEFAULT_VERTEX_SHADER, DEFAULT_FRAGMENT_SHADER);
    }

    public GlFilter(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    /**
     * Both prefixes are 11 characters, so one substring length strips either. Text without a
     * prefix is used as it is.
     */
    private static String decode(String source) {
        if (source.startsWith("vShader_en_") || source.startsWith("fShader_en_")) {
            return CharMapper.decodeString(source.substring("vShader_en_".length()));
        }
        return source;
    }

    private static int compile(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A zero status means compilation failed: the shader is deleted and the GL info log goes
        // into the exception.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    public void initialize() {
        // Frees any program, shaders and buffer left by an earlier initialize. On the first call
        // all ids are 0, which GL delete calls ignore.
        deleteProgram();
        vertexShader = compile(decode(vertexShaderSource), GLES20.GL_VERTEX_SHADER);
        fragmentShader = compile(decode(fragmentShaderSource), GLES20.GL_FRAGMENT_SHADER);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            // The vertex buffer is still 0 here, so this frees the program and both shaders before
            // throwing.
            deleteProgram();
            throw new RuntimeException("Could not link program: " + log);
        }

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
        // GL reads the data from native memory, hence a direct buffer in native byte order.
        // position(0) makes glBufferData read from the first float.
        FloatBuffer data = ByteBuffer.allocateDirect(QUAD.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        data.put(QUAD).position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, QUAD.length * FLOAT_SIZE, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        cacheUniformLocations();
    }

    /**
     * Looks up the locations the draw uses; subclasses add theirs after calling super.
     */
    protected void cacheUniformLocations() {
        getHandle("aPosition");
        getHandle("aTextureCoord");
        getHandle("sTexture");
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Draws texture through this filter into the currently bound target (frameBuffer is that
     * target, or null for the screen).
     */
    public void draw(int texture, FrameBuffer frameBuffer) {
        useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Points sTexture at texture unit 0, the unit the texture was just bound to.
        GLES20.glUniform1i(getHandle("sTexture"), 0);
        uploadUniforms();
        drawQuad();
    }

    /**
     * Sends the subclass's uniforms; runs in draw with the program in use.
     */
    protected void uploadUniforms() {
    }

    protected void useProgram() {
        GLES20.glUseProgram(program);
    }

    protected void drawQuad() {
        int position = getHandle("aPosition");
        int textureCoord = getHandle("aTextureCoord");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        // The position takes 3 floats from offset 0 and the texture coordinate takes 2 floats from
        // offset 12. The 4 corners in strip order make two triangles.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glEnableVertexAttribArray(textureCoord);
        GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, STRIDE, 3 * FLOAT_SIZE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(textureCoord);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Unbinding the buffer and texture keeps this draw's state from leaking into the next GL
        // call.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Attribute or uniform location by name, looked up once per program.
     */
    protected int getHandle(String name) {
        Integer cached = handles.get(name);
        if (cached != null) {
            return cached;
        }
        // Tries the name as an attribute first, then as a uniform. A name that is neither, or that
        // the shader compiler dropped as unused, caches -1, and glUniform calls ignore that
        // location.
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) {
            location = GLES20.glGetUniformLocation(program, name);
        }
        handles.put(name, location);
        return location;
    }

    public void release() {
        deleteProgram();
    }

    private void deleteProgram() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
        // Resetting the ids to 0 after deletion means a second call deletes nothing, and
        // initialize starts from a clean state.
        program = 0;
        vertexShader = 0;
        fragmentShader = 0;
        vertexBuffer = 0;
        handles.clear();
    }
}
