/*
 * Blurs a texture by running a separate directional blur program several times between two
 * offscreen framebuffers, alternating horizontal and vertical passes. It then draws the last
 * result into the output with this class's own plain texture-copy shader. The constructor picks
 * the blur shader, initialize creates the blur program and framebuffers, setSize gives them
 * storage at a scaled size, and draw runs the passes, so calls must follow that order. release
 * frees the base program, the blur program and both framebuffers.
 */
package app.filter;

import android.opengl.GLES20;

import framebuffer.FrameBuffer;

public class GaussianBlurFilter extends GlFilter {
	/**
	 * Does all the blurring. The program passed to super only samples sTexture at vTextureCoord,
	 * so it serves as the final copy to the output.
	 */
	private DirectionalFlipFilter blurProgram;
	/**
	 * The view width is divided by this to get the blur resolution. It stays 1, so the blur runs
	 * at full size, and a value of 0 would make setSize throw an ArithmeticException.
	 */
	private int scaleDivisor = 1;
	/**
	 * Scales the per-pass sample direction. The constructor sets it to 1.1, and setBlurRadius
	 * changes it for later draws.
	 */
	private float blurRadius;
	/**
	 * The constructor overwrites the 4 written here with 8, which gives four horizontal and four
	 * vertical passes. draw always copies from pongFbo, which holds the last pass only when the
	 * count is even.
	 */
	private int passCount = 4;

	/**
	 * Even-numbered, horizontal passes draw into this framebuffer and odd-numbered, vertical
	 * passes into pongFbo.
	 */
	private FrameBuffer pingFbo;
	private FrameBuffer pongFbo;

	/**
	 * These hold the blur resolution computed in setSize, while viewWidth and viewHeight keep the
	 * full size for the final copy.
	 */
	private int scaledWidth = 0;
	private int scaledHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;

	public GaussianBlurFilter(int kernelSize) {
		super(
				"attribute highp vec4 aPosition;\n"
						+ "attribute highp vec4 aTextureCoord;\n"
						+ "varying highp vec2 vTextureCoord;\n"
						+ "void main() {\n"
						+ "gl_Position = aPosition;\n"
						+ "vTextureCoord = aTextureCoord.xy;\n"
						+ "}\n",
				"precision mediump float;\n"
						+ "varying highp vec2 vTextureCoord;\n"
						+ "uniform lowp sampler2D sTexture;\n"
						+ "void main() {\n"
						+ "gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
						+ "}\n"
		);

		// the kernel size picks how many taps the separable blur samples per pass
		String fragmentShader = kernelSize == 9 ? (

				"   precision highp float;\n"
						+ "   varying vec2 vTextureCoord;"
						+ "   uniform lowp sampler2D sTexture;"
						+ "   uniform vec2 texSize;"
						+ "   uniform float flip;" + "   uniform vec2 direction;\n"
						+ "void main(){\n" + "       vec2 tc = vTextureCoord;"
						+ "       tc.y = flip > 0.001 ? 1.0 - tc.y : tc.y;"
						+ "       vec4 color = vec4(0.0);"
						+ "       vec2 off1 = vec2(1.3846153846) * (direction / texSize);\n"
						+ "       vec2 off2 = vec2(3.2307692308) * (direction / texSize);"
						+ "       color += texture2D(sTexture, tc) * 0.2270270270;\n"
						+ "       color += texture2D(sTexture, tc + (off1 )) * 0.3162162162;\n"
						+ "       color += texture2D(sTexture, tc - (off1 )) * 0.3162162162;\n"
						+ "       color += texture2D(sTexture, tc + (off2 )) * 0.0702702703;\n"
						+ "       color += texture2D(sTexture, tc - (off2 )) * 0.0702702703;\n"
						+ "       gl_FragColor =  vec4(color.rgb, 1.0);"
						+ "}\n")

				: kernelSize == 5 ? (
								"   precision highp float;\n"
										+ "   varying vec2 vTextureCoord;"
										+ "   uniform lowp sampler2D sTexture;"
										+ "   uniform vec2 texSize;"
										+ "   uniform float flip;"
										+ "   uniform vec2 direction;\n"
										+ "void main(){\n"
										+ "       vec2 tc = vTextureCoord;"
										+ "       tc.y = flip > 0.001 ? 1.0 - tc.y : tc.y;"
										+ "       vec4 color = vec4(0.0);"
										+ "       vec2 off1 = vec2(1.3333333333333333) * (direction / texSize);\n"
										+ "       color += texture2D(sTexture, tc) * 0.29411764705882354;\n"
										+ "       color += texture2D(sTexture, tc + off1 ) * 0.35294117647058826;\n"
										+ "       color += texture2D(sTexture, tc - off1 ) * 0.35294117647058826;"
										+ "       gl_FragColor =  vec4(color.rgb, 1.0);"
										+ "}\n")

				: (
								"   precision highp float;\n"
										+ "   varying vec2 vTextureCoord;"
										+ "   uniform lowp sampler2D sTexture;"
										+ "   uniform vec2 texSize;"
										+ "   uniform float flip;"
										+ "   uniform vec2 direction;\n"
										+ "void main(){\n"
										+ "       vec2 tc = vTextureCoord;"
										+ "       tc.y = flip > 0.001 ? 1.0 - tc.y : tc.y;"
										+ "       vec4 vColor = texture2D(sTexture, vec2(tc.x, tc.y));"
										+ "       vec4 color = vec4(0.0);"
										+ "       vec2 off1 = vec2(1.411764705882353) * (direction / texSize);\n"
										+ "       vec2 off2 = vec2(3.2941176470588234) * (direction / texSize);\n"
										+ "       vec2 off3 = vec2(5.176470588235294) * (direction / texSize);\n"
										+ "       color += texture2D(sTexture, tc) * 0.1964825501511404;\n"
										+ "       color += texture2D(sTexture, tc + off1 ) * 0.2969069646728344;\n"
										+ "       color += texture2D(sTexture, tc - off1 ) * 0.2969069646728344;\n"
										+ "       color += texture2D(sTexture, tc + off2 ) * 0.09447039785044732;\n"
										+ "       color += texture2D(sTexture, tc - off2 ) * 0.09447039785044732;\n"
										+ "       color += texture2D(sTexture, tc + off3 ) * 0.010381362401148057;\n"
										+ "       color += texture2D(sTexture, tc - off3 ) * 0.010381362401148057;"
										+ "       gl_FragColor =  vec4(color.rgb, 1.0);"
										+ "}\n");

		// Every blur shader samples symmetrically around the pixel in steps of direction / texSize
		// and mirrors y when flip > 0.001. A kernel size of 9 gives five taps, 5 gives three, and
		// any other value gives seven. The weights sum to about 1, for example 0.294 + 2 × 0.353 ≈
		// 1.0 for size 5.
		blurProgram = new DirectionalFlipFilter(
				"attribute highp vec4 aPosition;\n"
						+ "attribute highp vec4 aTextureCoord;\n"
						+ "varying highp vec2 vTextureCoord;\n"
						+ "void main() {\n"
						+ "gl_Position = aPosition;\n"
						+ "vTextureCoord = aTextureCoord.xy;\n"
						+ "}\n",
				fragmentShader);
		blurRadius = 1.1f;
		scaleDivisor = 1;
		passCount = 8;
	}

	@Override
	public void draw(int texture, FrameBuffer output) {

		int id = texture;
		// id carries the latest result. The first pass reads the input texture, and each later
		// pass reads what the previous pass wrote, so no pass reads the framebuffer it is drawing
		// into.
		for (int i = 0; i < passCount; i++) {
			if (i % 2 == 0) {
				// horizontal pass

				pingFbo.bind();
				// The viewport is set to the scaled size so the pass covers the whole framebuffer.
				GLES20.glViewport(0, 0, scaledWidth, scaledHeight);

				// The step is blurRadius along x and 0 along y, so this pass spreads samples only
				// horizontally. The same program is reused for both directions, so the direction
				// has to be set again on every pass.
				blurProgram.setDirection(blurRadius, 0.0f);
				blurProgram.setFlip(1.0f);

				// Clears the freshly bound framebuffer before the blur program draws into it.
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				blurProgram.draw(id, pingFbo);
				id = pingFbo.getTextureId();
			} else {
				// vertical pass
				pongFbo.bind();
				GLES20.glViewport(0, 0, scaledWidth, scaledHeight);

				// Uses the same program with the step moved to y, so this pass blurs vertically.
				blurProgram.setDirection(0.0f, blurRadius);
				blurProgram.setFlip(1.0f);

				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				blurProgram.draw(id, pongFbo);
				id = pongFbo.getTextureId();
			}
		}

		// Binds the output and puts the viewport back to full size, since the passes left it at
		// the scaled size.
		output.bind();
		GLES20.glViewport(0, 0, viewWidth, viewHeight);

		// Copies pongFbo's texture, the result of the last odd-numbered pass, through this class's
		// own copy program.
		super.draw(pongFbo.getTextureId(), output);

	}

	@Override
	public void release() {
		super.release();
		if (blurProgram != null)
			blurProgram.release();

		// The null checks let release run even when initialize never created the framebuffers.
		if (pingFbo != null)
			pingFbo.release();

		if (pongFbo != null)
			pongFbo.release();
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		// For example, 1080×1920 with scaleDivisor 2 gives scaledWidth 540 and scaledHeight
		// (int)(1920 × 540 × 1.0 / 1080) = 960, which keeps the aspect ratio. A width of 0 yields
		// 0.0f / 0, which is NaN and casts to 0.
		scaledWidth = width / scaleDivisor;
		scaledHeight = (int) (height * scaledWidth * 1.0f / width);
		viewWidth = width;
		viewHeight = height;

		// The blur program also works at the scaled size, matching the framebuffers it draws into.
		blurProgram.setSize(scaledWidth, scaledHeight);

		// The framebuffers exist only after initialize, so setSize must run after it, and before
		// draw, for them to get storage.
		if (pingFbo != null)
			pingFbo.setSize(scaledWidth, scaledHeight, GLES20.GL_LINEAR,
					GLES20.GL_LINEAR);

		if (pongFbo != null)
			pongFbo.setSize(scaledWidth, scaledHeight, GLES20.GL_LINEAR,
					GLES20.GL_LINEAR);
	}

	@Override
	public void initialize() {
		super.initialize();

		// Creates the two framebuffers here, but they get no storage until setSize runs.
		blurProgram.initialize();
		pingFbo = new FrameBuffer();
		pongFbo = new FrameBuffer();
	}

	public void setBlurRadius(float blurRadius) {
		// Takes effect on the next draw, since no GL call happens here.
		this.blurRadius = blurRadius;
	}
}
