/*
 * Builds a textured box mesh once, sized from the screen at construction, and draws it with its
 * own shader program while a batch is running. The constructor fills 24 vertices of six floats
 * each (x, y, z, two texture coordinates, packed colour), four per face, with the front face at z
 * = 0 and the back at z = -depth, and uploads them as a static mesh. render() flushes the batch,
 * draws the box with depth testing after turning it about a vertical line at x = halfWidth +
 * offsetX, then hands the GL state back to the batch.
 */
package com.melvolio.launcher3d.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Mesh.VertexDataType;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.melvolio.launcher3d.workspace.WallpaperBackground;

/**
 * A box the size of the screen and w/8 deep, textured with WallpaperBackground.getTexture() and
 * turned about a vertical axis.
 */
public class CubeRotateEffect {

	public CubeRotateEffect() {
		
		// Each instance compiles its own program from the two internal shader files, so a compile
		// failure throws from the constructor.
		shader = createShader();

		// The three attributes make a six-float vertex: 3 position floats, 2 texture floats and
		// the colour, which ColorPacked stores in a single float.
		positionAttribute = new VertexAttribute(Usage.Position, positionSize,
				ShaderProgram.POSITION_ATTRIBUTE);
		texCoordAttribute = new VertexAttribute(Usage.TextureCoordinates,
				texCoordSize, ShaderProgram.TEXCOORD_ATTRIBUTE + "0");
		colorAttribute = new VertexAttribute(Usage.ColorPacked, colorSize,
				ShaderProgram.COLOR_ATTRIBUTE);

		// Four vertices per face for six faces, drawn later as one 24-vertex triangle strip.
		int numVertices = 4 * 6;
		int numIndices = 4 * 6;

		mesh = new Mesh(VertexDataType.VertexArray, true, numVertices,
				numIndices, positionAttribute, texCoordAttribute, colorAttribute);

		// 6 floats per vertex × 24 vertices = 144 floats.
		vertices = new float[6 * 4 * 6];
		Color tint = new Color(1.0f, 1.0f, 1.0f, 1f);

		float packedColor = tint.toFloatBits();
		// The size is read only here, so a later resize leaves the mesh as built.
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();

		// Depth is an eighth of the width, e.g. a 1080 px wide screen gives 135.
		depth = w / 8f;

		// -----------------------------Front
		vertices[0] = 0;
		// Front face at z = 0: u runs 0 to 1 from left to right, and v is 0 on the top edge (y =
		// h) and 1 on the bottom.
		vertices[1] = h;
		vertices[2] = 0;
		vertices[3] = 0;
		vertices[4] = 0;
		vertices[5] = packedColor;

		vertices[6] = 0;
		vertices[7] = 0;
		vertices[8] = 0;
		vertices[9] = 0;
		vertices[10] = 1;
		vertices[11] = packedColor;

		vertices[12] = w;
		vertices[13] = h;
		vertices[14] = 0;
		vertices[15] = 1;
		vertices[16] = 0;
		vertices[17] = packedColor;

		vertices[18] = w;
		vertices[19] = 0;
		vertices[20] = 0;
		vertices[21] = 1;
		vertices[22] = 1;
		vertices[23] = packedColor;
		// --------------------------------------

		// --------------------------------Right

		vertices[24] = w;
		// The right face spans z = 0 to -depth at x = w and, like the left, top and bottom faces,
		// samples only the 0..0.25 corner of the texture.
		vertices[25] = h;
		vertices[26] = 0;
		vertices[27] = 0;
		vertices[28] = 0.25f;
		vertices[29] = packedColor;

		vertices[30] = w;
		vertices[31] = 0;
		vertices[32] = 0;
		vertices[33] = 0;
		vertices[34] = 0;
		vertices[35] = packedColor;

		vertices[36] = w;
		vertices[37] = h;
		vertices[38] = -depth;
		vertices[39] = 0.25f;
		vertices[40] = 0.25f;
		vertices[41] = packedColor;

		vertices[42] = w;
		vertices[43] = 0;
		vertices[44] = -depth;
		vertices[45] = 0.25f;
		vertices[46] = 0;
		vertices[47] = packedColor;
		// ------------------------------------------

		// ---------------------------------------Back

		vertices[48] = w;
		// Back face at z = -depth: u runs from 0 at x = w to 1 at x = 0, the mirror of the front
		// face.
		vertices[49] = h;
		vertices[50] = -depth;
		vertices[51] = 0;
		vertices[52] = 0;
		vertices[53] = packedColor;

		vertices[54] = w;
		vertices[55] = 0;
		vertices[56] = -depth;
		vertices[57] = 0;
		vertices[58] = 1;
		vertices[59] = packedColor;

		vertices[60] = 0;
		vertices[61] = h;
		vertices[62] = -depth;
		vertices[63] = 1;
		vertices[64] = 0;
		vertices[65] = packedColor;

		vertices[66] = 0;
		vertices[67] = 0;
		vertices[68] = -depth;
		vertices[69] = 1;
		vertices[70] = 1;
		vertices[71] = packedColor;

		// -----------------------------------

		// ---------------------------------Left
		vertices[72] = 0;
		vertices[73] = h;
		vertices[74] = -depth;
		vertices[75] = 0;
		vertices[76] = 0.25f;
		vertices[77] = packedColor;

		vertices[78] = 0;
		vertices[79] = 0;
		vertices[80] = -depth;
		vertices[81] = 0;
		vertices[82] = 0;
		vertices[83] = packedColor;

		vertices[84] = 0;
		vertices[85] = h;
		vertices[86] = 0;
		vertices[87] = 0.25f;
		vertices[88] = 0.25f;
		vertices[89] = packedColor;

		vertices[90] = 0;
		vertices[91] = 0;
		vertices[92] = 0;
		vertices[93] = 0.25f;
		vertices[94] = 0;
		vertices[95] = packedColor;
		// -----------------------------

		// ---------------------------------Top

		vertices[96] = 0;
		vertices[97] = h;
		vertices[98] = -depth;
		vertices[99] = 0;
		vertices[100] = 0.25f;
		vertices[101] = packedColor;

		vertices[102] = 0;
		vertices[103] = h;
		vertices[104] = 0;
		vertices[105] = 0;
		vertices[106] = 0;
		vertices[107] = packedColor;

		vertices[108] = w;
		vertices[109] = h;
		vertices[110] = -depth;
		vertices[111] = 0.25f;
		vertices[112] = 0.25f;
		vertices[113] = packedColor;

		vertices[114] = w;
		vertices[115] = h;
		vertices[116] = 0;
		vertices[117] = 0.25f;
		vertices[118] = 0;
		vertices[119] = packedColor;

		// -----------------------------

		// ---------------------------------Bottom

		vertices[120] = 0;
		vertices[121] = 0;
		vertices[122] = 0;
		vertices[123] = 0;
		vertices[124] = 0.25f;
		vertices[125] = packedColor;

		vertices[126] = 0;
		vertices[127] = 0;
		vertices[128] = -depth;
		vertices[129] = 0;
		vertices[130] = 0;
		vertices[131] = packedColor;

		vertices[132] = w;
		vertices[133] = 0;
		vertices[134] = 0;
		vertices[135] = 0.25f;
		vertices[136] = 0.25f;
		vertices[137] = packedColor;

		vertices[138] = w;
		vertices[139] = 0;
		vertices[140] = -depth;
		vertices[141] = 0.25f;
		vertices[142] = 0;
		vertices[143] = packedColor;

		// -----------------------------

		mesh.setVertices(vertices, 0, vertices.length);

	}

	/**
	 * Reads both sources from internal files and throws IllegalArgumentException with the compile
	 * log when the program does not build.
	 */
	public static ShaderProgram createShader() {
		String vertexShader = Gdx.files
				.internal("shaders/vertex.glsl").readString();
		String fragmentShader = Gdx.files
				.internal("shaders/fragment.glsl").readString();
		ShaderProgram shader = new ShaderProgram(vertexShader, fragmentShader);
		if (!shader.isCompiled())
			throw new IllegalArgumentException("Error compiling shader: "
					+ shader.getLog());
		return shader;

	}

	private float[] vertices;

	private Mesh mesh;

	public final int positionSize = 3;
	public final int texCoordSize = 2;
	public final int colorSize = 4;

	private VertexAttribute positionAttribute;
	private VertexAttribute texCoordAttribute;
	private VertexAttribute colorAttribute;
	private ShaderProgram shader;

	/**
	 * Set once in the constructor to width / 8.
	 */
	float depth = 0;
	
	
	Matrix4 transform = new Matrix4();

	/**
	 * E.g. 67.5 for a 1080 px wide screen.
	 */
	public float halfDepth() {
		return depth / 2;
	}

	/**
	 * Draws nothing while the second wallpaper texture is null. The batch is flushed but left
	 * running, its program taken back after the box's own, and depth testing is on only for this
	 * draw.
	 */
	public void render(Batch batch, float alpha, float halfWidth, float halfHeight,
			float nearAmount, float rotation,float offsetX) {
		if (WallpaperBackground.getTexture() != null){
		// Flushing first draws the batch's queued sprites with the batch's own program before the
		// box's program is bound.
		batch.flush();
		
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		shader.bind();

		// The matrix is the projection, pushed back by nearAmount, then rotated by rotation
		// degrees about the y axis through (halfWidth + offsetX, halfHeight, 0), by translating to
		// that pivot, rotating and translating back.
		transform.idt().set(batch.getProjectionMatrix());
		transform.translate(0, 0, -nearAmount);
		transform.translate(halfWidth + offsetX, halfHeight, 0);
		transform.rotate(0, 1, 0, rotation);
		transform.translate(-halfWidth - offsetX, -halfHeight, 0);
		shader.setUniformMatrix("u_projTrans", transform);
		shader.setUniformf("eAlpha", alpha);
		WallpaperBackground.getTexture().bind();
		// Draws all 24 vertices as one strip with the second wallpaper texture bound.
		mesh.render(shader, GL20.GL_TRIANGLE_STRIP, 0, 24);
		// Rebinding the batch's program lets the batch keep drawing after this call, and depth
		// testing and depth writes are then turned off whatever they were before.
		batch.getShader().bind();
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(false);
		}

	}

	

}
