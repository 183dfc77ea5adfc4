/*
 * Keeps all pages as children of one inner PageContainer and scrolls by moving that container
 * opposite to the scroll offset, so scroll X is the negated container x. layout() widens the
 * container to one group width per page. The container's draw() wraps its own transform around the
 * outer drawPages(), which draws nothing here and is left to subclasses.
 */
package com.melvolio.launcher3d.model;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

public abstract class PageGroup extends WidgetGroup {
	protected PageContainer pageContainer;

	public PageGroup() {
		pageContainer = new PageContainer();
		this.addActor(this.pageContainer);
	}

	@Override
	public void setBounds(float x, float y, float width, float height) {
		super.setBounds(x, y, width, height);
	}

	@Override
	public void layout() {
		super.layout();
		// Keeps the container's position, which is the current scroll, while resizing; e.g. width
		// 1080 with 4 pages gives 4320.
		this.pageContainer.setBounds(this.pageContainer.getX(), this.pageContainer.getY(), this.getWidth() * this.getPageCount(), this.getHeight());
	}

	public void scrollBy(float x, float y) {
		this.setScrollPosition(this.getScrollX() + x, this.getScrollY() + y);
	}

	public void setScrollPosition(float x, float y) {
		// The container is moved opposite to the scroll offset
		this.pageContainer.setPosition(-x, -y);
	}

	public int getScrollX() {
		// The int cast truncates, so a container x of -540.7 reads as scroll 540.
		return (int) (-this.pageContainer.getX());
	}

	public int getScrollY() {
		return (int) (-this.pageContainer.getY());
	}

	public int getPageCount() {
		return this.pageContainer.getChildren().size;
	}

	public Actor getPage(int id) {
		// An out-of-range id gives null instead of throwing.
		return id < this.pageContainer.getChildren().size && id >= 0 ? this.pageContainer.getChildren().get(id) : null;
	}

	public void addPage(Actor view) {
		this.pageContainer.addActor(view);
	}

	public void clearPages() {
		if (this.pageContainer != null) {
			this.pageContainer.clear();
		}
	}

	public void removePage(Actor view) {
		this.pageContainer.removeActor(view);
	}

	public void drawPages(Batch batch, float parentAlpha) {
	}

	@Override
	public Matrix4 computeTransform() {
		return super.computeTransform();
	}

	@Override
	public void applyTransform(Batch batch, Matrix4 transform) {
		super.applyTransform(batch, transform);
	}

	@Override
	public void resetTransform(Batch batch) {
		super.resetTransform(batch);
	}

	public class PageContainer extends WidgetGroup {
		public PageContainer() {
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			// Validating first lets pending layout set page bounds before they are drawn.
			this.validate();
			if (this.isTransform()) {
				this.applyTransform(batch, this.computeTransform());
			}

			// Subclass drawPages() is never called on an empty group.
			if (PageGroup.this.getPageCount() > 0) {
				PageGroup.this.drawPages(batch, parentAlpha);
			}

			if (this.isTransform()) {
				this.resetTransform(batch);
			}

		}

		/**
		 * Draws each visible page in child order, wherever it sits on screen.
		 */
		public void drawVisibleChildren(Batch batch, float parentAlpha) {
			if (PageGroup.this.getPageCount() > 0) {
				int viewCount = this.getChildren().size;

				for (int i = 0; i < viewCount; ++i) {
					Actor view = this.getChildren().get(i);
					if (view.isVisible()) {
						view.draw(batch, parentAlpha);
					}
				}
			}

		}
	}

	public void addPageAt(int index, Actor view) {
		this.pageContainer.addActorAt(index, view);
	}

	public WorkspaceScreen getPageView(int idx) {
		// Unlike getPage(), throws if idx is out of range or the page is not a WorkspaceScreen.
		return (WorkspaceScreen) this.pageContainer.getChildren().get(idx);
	}
}
