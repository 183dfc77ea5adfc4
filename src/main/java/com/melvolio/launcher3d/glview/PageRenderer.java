/*
 * Shifts the batch transform to the page's position plus x, draws the page's items with the
 * combined alpha, then restores the saved transform.
 */
package com.melvolio.launcher3d.glview;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix4;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

/**
 * Draws one page's items, shifted by x from where the page sits.
 */
public class PageRenderer {
	private final Matrix4 saved = new Matrix4();
	private final Matrix4 shifted = new Matrix4();

	public void render(Batch batch, float alpha, WorkspaceScreen page, float x, float pageAlpha) {
		saved.set(batch.getTransformMatrix());
		batch.setTransformMatrix(shifted.set(saved).translate(page.getX() + x, page.getY(), 0));
		// The two alphas multiply: 0.5 and 0.5 draw the items at 0.25.
		page.drawItems(batch, alpha * pageAlpha);
		batch.setTransformMatrix(saved);
	}
}
