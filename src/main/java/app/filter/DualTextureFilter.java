package app.filter;

/**
 * A filter built from a vertex and a fragment shader, either of which may be null: a null shader
 * is the default one, so (null, null) draws the frame as it is (nothing in the project tells what
 * its second texture would hold).
 */
public class DualTextureFilter extends GlFilter {
    public DualTextureFilter(String vertexShader, String fragmentShader) {
        super(vertexShader != null ? vertexShader : DEFAULT_VERTEX_SHADER,
                fragmentShader != null ? fragmentShader : DEFAULT_FRAGMENT_SHADER);
    }
}
