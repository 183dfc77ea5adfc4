/*
 * Draws a texture on a mesh of 36 vertical strips whose sides bow back into the screen by an
 * amount scaled by progress, where 0 gives a flat sheet. buildVertices writes the mesh for one
 * progress value, and render rebuilds it only when progress differs from the last value drawn.
 * render then suspends the batch, draws the mesh with its own program and blending, and restarts
 * the batch. Whether the wallpaper is enabled decides whether depth testing is used and whether
 * alpha passes through.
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

public class PageCurlCoarse {

	float originX = 0;
	int segments = 36;
	/**
	 * -1 means nothing drawn yet, so the first render always rebuilds, even for progress 0.
	 */
	float progress = -1f;
	Color tint;
	private ShaderProgram shader;

	public PageCurlCoarse() {
		this.tint = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		shader = createShader();

		positionAttribute = new VertexAttribute(Usage.Position, positionSize,
				ShaderProgram.POSITION_ATTRIBUTE);
		texCoordAttribute = new VertexAttribute(Usage.TextureCoordinates,
				texCoordSize, ShaderProgram.TEXCOORD_ATTRIBUTE + "0");
		colorAttribute = new VertexAttribute(Usage.ColorPacked, colorSize,
				ShaderProgram.COLOR_ATTRIBUTE);

		originX = -(Gdx.graphics.getWidth() / 2);

		// Sized for buildVertices, which writes 4 vertices per strip: (37·2 + 35·2) = 144 = 36·4
		// vertices, or 864 floats.
		int numVertices = (segments + 1) * 2 + (segments - 1) * 2;
		int numIndices = numVertices;

		vertices = new float[numVertices * 6];
		mesh = new Mesh(VertexDataType.VertexArray, false, numVertices, numIndices,
				positionAttribute, texCoordAttribute, colorAttribute);
		

		// Uploads the flat sheet; later builds overwrite the same buffer.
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
	 * Each strip writes its left then right column, top vertex before bottom, so each inner column
	 * appears twice in a row. Depth is z = -(cw - sqrt(x(w - x)))·progress, since 2·cw = w. For w
	 * = 1080 and progress 0.5, x = 0 gives z = -270 and x = 540 gives 0, so both side edges fall
	 * back while the centre stays put.
	 */
	void buildVertices(boolean update, float progress) {
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();
		float cw = w / 2;

		float packedColor = tint.toFloatBits();
		int idx = 0;
		for (int i = 0; i < segments; i++) {
			float x = w / segments * i;
			// the whole column bends along a circle of radius cw, scaled by progress
			float y = (float) ((cw - Math.sqrt(2 * cw * x - x * x)) * progress);

			// v, the first texture coordinate, runs 0..1 across the width; the second is 1 on the
			// top row (y = h) and 0 on the bottom row.
			float v = 1f / segments * i;

			vertices[idx++] = x;
			vertices[idx++] = h;
			vertices[idx++] = -y;
			vertices[idx++] = v;
			vertices[idx++] = 1;
			vertices[idx++] = packedColor;

			vertices[idx++] = x;
			vertices[idx++] = 0;
			vertices[idx++] = -y;

			vertices[idx++] = v;
			vertices[idx++] = 0;
			vertices[idx++] = packedColor;

			x = w / segments * (i + 1);
			y = (float) ((cw - Math.sqrt(2 * cw * x - x * x)) * progress);
			v = 1f / segments * (i + 1);

			vertices[idx++] = x;
			vertices[idx++] = h;
			vertices[idx++] = -y;
			vertices[idx++] = v;
			vertices[idx++] = 1;
			vertices[idx++] = packedColor;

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

		// The exact float compare rebuilds on any change of progress and reuses the vertices when
		// it is unchanged.
		if (this.progress != progress) {
			buildVertices(true, progress);
			this.progress = progress;
		}
		

		// With the wallpaper disabled the sheet is depth-tested and alpha is forced to 1; with it
		// enabled depth is off and alpha reaches eAlpha as given.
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

		// The whole backing texture is bound, and the mesh's 0..1 coordinates span all of it
		// rather than the region's bounds.
		texture.getTexture().bind();

		// vertices.length / 6 = 144 vertices in one strip.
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
