/*
 * Draws a texture on a 120-strip mesh that folds in as progress grows, with the same buffer
 * handling, shader files and GL sequence as the coarse curl. Here the top and bottom rows move
 * differently: the top row slides in x toward the centre and back by cw·progress in a straight
 * line, while the bottom row bows back along the circle. render rebuilds the vertices only when
 * progress changes, suspends the batch around its own draw and sets depth and alpha by whether the
 * wallpaper is enabled.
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
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.melvolio.launcher3d.workspace.WallpaperBackground;

public class PageCurlFine {

	float originX = 0;
	int segments = 120;
	/**
	 * -1 means nothing drawn yet, so the first render always rebuilds.
	 */
	float progress = -1f;
	Color tint;
	private ShaderProgram shader;

	public PageCurlFine() {
		this.tint = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		shader = createShader();

		positionAttribute = new VertexAttribute(Usage.Position, positionSize,
				ShaderProgram.POSITION_ATTRIBUTE);
		texCoordAttribute = new VertexAttribute(Usage.TextureCoordinates,
				texCoordSize, ShaderProgram.TEXCOORD_ATTRIBUTE + "0");
		colorAttribute = new VertexAttribute(Usage.ColorPacked, colorSize,
				ShaderProgram.COLOR_ATTRIBUTE);

		originX = -(Gdx.graphics.getWidth() / 2);

		// 121·2 + 119·2 = 480 vertices, matching the 4 per strip that buildVertices writes for 120
		// strips; 2880 floats.
		int numVertices = (segments + 1) * 2 + (segments - 1) * 2;
		int numIndices = numVertices;

		vertices = new float[numVertices * 6];
		mesh = new Mesh(VertexDataType.VertexArray, false, numVertices, numIndices,
				positionAttribute, texCoordAttribute, colorAttribute);
		

		buildVertices(false, 0);
	}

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

	/**
	 * Top vertices get x' = x + (w/2 - x)·progress and z = -cw·progress, so at progress 1 the
	 * whole top row meets at x = w/2, z = -cw. For w = 1080 and progress 0.5, column x = 0 has top
	 * (270, h, -270) and bottom (0, 0, -270), and column x = 540 has top (540, h, -270) and bottom
	 * (540, 0, 0).
	 */
	void buildVertices(boolean update, float progress) {
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();
		float cw = w / 2;

		float packedColor = tint.toFloatBits();
		int idx = 0;
		for (int i = 0; i < segments; i++) {
			float x = w / segments * i;
			// v, the first texture coordinate, is taken from the unshifted x, so each column keeps
			// its slice of the texture while its top moves; the second coordinate is 1 on top and
			// 0 on the bottom.
			float v = 1f / segments * i;

			vertices[idx++] = x + (w / 2 - x) * progress;
			vertices[idx++] = h;
			vertices[idx++] = -cw * progress;
			vertices[idx++] = v;
			vertices[idx++] = 1;
			vertices[idx++] = packedColor;

			// bottom edge bends along a circle of radius cw, scaled by progress
			float y = (float) ((cw - Math.sqrt(2 * cw * x - x * x)) * progress);

			vertices[idx++] = x;
			vertices[idx++] = 0;
			vertices[idx++] = -y;

			vertices[idx++] = v;
			vertices[idx++] = 0;
			vertices[idx++] = packedColor;

			x = w / segments * (i + 1);
			v = 1f / segments * (i + 1);

			vertices[idx++] = x + (w / 2 - x) * progress;
			vertices[idx++] = h;
			vertices[idx++] = -cw * progress;
			vertices[idx++] = v;
			vertices[idx++] = 1;
			vertices[idx++] = packedColor;

			y = (float) ((cw - Math.sqrt(2 * cw * x - x * x)) * progress);

			vertices[idx++] = x;
			vertices[idx++] = 0;
			vertices[idx++] = -y;

			vertices[idx++] = v;
			vertices[idx++] = 0;
			vertices[idx++] = packedColor;
		}

		// update rewrites the existing buffer; otherwise the whole array is set, as in the
		// constructor.
		if (update)
			mesh.updateVertices(0, vertices);
		else
			mesh.setVertices(vertices, 0, vertices.length);

	}

	public void render(Matrix4 transform, Batch batch, float alpha,
			TextureRegion texture, float progress, boolean reversed) {
		// Flushing and ending the batch draws its pending sprites first and frees the GL state for
		// this program.
		batch.flush();
		batch.end();

		if (this.progress != progress) {
			buildVertices(true, progress);
			this.progress = progress;
		}
		

		// With the wallpaper disabled the fold is depth-tested and drawn with alpha 1; with it
		// enabled depth is off and alpha passes through.
		if (!WallpaperBackground.enabled) {
			Gdx.gl.glDepthMask(true);
			Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
			alpha = 1.0f;
			
		} else {
			
			Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
			Gdx.gl.glDepthMask(false);
		}

		shader.begin();

		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl20.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		shader.setUniformMatrix("u_projTrans", transform);
		shader.setUniformf("eAlpha", alpha);

		// The whole backing texture is bound, and the 0..1 coordinates span all of it rather than
		// the region's bounds.
		texture.getTexture().bind();

		// vertices.length / 6 = 480 vertices in one strip.
		mesh.render(shader, GL20.GL_TRIANGLE_STRIP, 0, vertices.length / 6);

		shader.end();
		// Restarts the batch, then turns depth testing and writes back off if this call turned
		// them on.
		batch.begin();
		if (!WallpaperBackground.enabled){
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(false);
		}

	}

}
