/*
 * Scrolls desktop pages horizontally under touch. While an item is dragged, the gesture listener
 * sends pans to the DragController. Otherwise it turns horizontal pans into page scrolling on a
 * PageLayout scroller and a dominant vertical swipe into a desktop mode switch, and maps long
 * presses and taps to icon or overview actions. act() advances the scroller every frame.
 * drawPages() picks EffectController drawing during animation, PageRenderer drawing of the pages
 * in view, or a plain draw of the current page when idle. Host callbacks pass page changes and
 * scroll starts and stops on to the PageListener and EffectController.
 */
package com.melvolio.launcher3d.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.melvolio.launcher3d.LayoutConfig;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.drag.DragController;
import com.melvolio.launcher3d.effects.EffectController;
import com.melvolio.launcher3d.glview.PageRenderer;
import com.melvolio.launcher3d.utils.DensityUtils;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.Callback;
import com.melvolio.launcher3d.workspace.WallpaperBackground;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

public class PagedView extends PageGroup implements ScrollHost, Callback {
	ActorGestureListener gestureListener;
	public DragController dragController;
	private int animDuration = 450;
	PageListener pageListener;
	protected AppIcon dragOverlay;
	private PageLayout scroller = null;
	protected int currentPage = 0;
	/**
	 * Last fling velocity, cleared on each touch down and handed to the scroller on release.
	 */
	float flingX = 0, flingY = 0;
	/**
	 * 0 while the gesture is undecided, 1 once it is a horizontal page drag fed to the scroller, 2
	 * once a vertical swipe has switched mode.
	 */
	private int touchState = 0;
	float panX = 0, panY = 0;
	float flingDamping = 0.3f;
	/**
	 * Vertical swipes need 48 dp, while a horizontal drag starts after 8 pixels.
	 */
	private int touchSlop;
	public static boolean passThrough = false;
	boolean longPressed = false;

	PageRenderer pageDrawer = new PageRenderer();
	EffectController effectController = new EffectController();

	@Override
	public void onEvent(AppIcon dragView) {
		dragOverlay = dragView;
		this.addActor(dragView);
	}

	public void setPassThrough(boolean value) {
		passThrough = value;
		// The scroller is unlocked exactly when passThrough is on.
		if (passThrough)
			setLocked(false);
		else
			setLocked(true);
	}

	public PagedView() {
		setupGestures();
		// Launcher and its desktop must exist before construction; the drag controller is captured
		// once here.
		touchSlop = DensityUtils.dip2px(Launcher.getInstance(), 48F);
		dragController = Launcher.getInstance().getDesktop().getDragController();
	}

	private void setupGestures() {
		scroller = new PageLayout(this);
		scroller.setOrientation(0);
		scroller.setDuration(animDuration);
		scroller.setPageIndex(0);
		gestureListener = new ActorGestureListener() {
			@Override
			public void pan(InputEvent event, float x, float y, float deltaX,
					float deltaY) {
				// While an item is dragged, pans go to the drag controller with deltaX negated and
				// never scroll the pages.
				if (dragController.isDragging()) {
					dragController.onPan(event, x, y, -deltaX, deltaY);
					return;
				}
				panX += deltaX;
				panY += deltaY;

				float dX = Math.abs(panX);
				float dY = Math.abs(panY);
				// Deltas accumulate from touch down, so e.g. panX 10 and panY 4 start a horizontal
				// drag. The vertical branch fires only while the gesture is still undecided, so it
				// switches mode at most once per gesture.
				if (touchState != 1 && dX > 8 && dX > dY) {

					touchState = 1;
					cancelTouchFocus();
				} else if (touchState != 1 && touchState != 2
						&& dY > touchSlop && dY > dX) {
					touchState = 2;
					cancelTouchFocus();
					// The sign of the accumulated vertical pan picks mode 1 or 2.
					if (panY > 0)
						Launcher.getInstance().getDesktop()
								.switchMode(1);
					else
						Launcher.getInstance().getDesktop()
								.switchMode(2);
					return;
				}

				if (touchState == 1) {
					scroller.handleTouch(2, x, y, flingX, flingY);
				}
			}

			@Override
			public void fling(InputEvent event, float velocityX,
					float velocityY, int button) {
				flingX = velocityX;
				flingY = velocityY;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y,
					int pointer, int button) {
				// Only the first pointer ends a gesture; extra fingers are ignored.
				if (pointer > 0) {
					return;
				}
				if (dragController.isDragging()) {
					touchState = 0;
					dragController.onTouchUp(event, x, y, pointer, button);
				} else {
					if (touchState == 1) {
						// Releasing passes the last fling velocity to the scroller and cancels the
						// children's touch focus.
						scroller.handleTouch(1, x, y, flingX, flingY);
						cancelTouchFocus();
					}
					touchState = 0;
				}
			}

			@Override
			public void touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				if (pointer > 0)
					return;
				// A long press that ended without a tap (a drag) must not swallow the next tap.
				longPressed = false;

				flingX = 0;
				flingY = 0;
				panX = 0;
				panY = 0;

				// Touching while a scroll still runs catches it at once as a horizontal drag and
				// takes touch focus from the children; an idle touch stays undecided.
				if (!scroller.isFinished()) {
					scroller.handleTouch(0, x, y, flingX, flingY);
					touchState = 1;
					cancelTouchFocus();
				} else {
					touchState = 0;
					scroller.handleTouch(0, x, y, flingX, flingY);
				}
			}

			@Override
			public boolean longPress(Actor actor, float x, float y) {

				// The listener's actor argument is replaced by a hit test at the press point.
				actor = hit(x, y, true);

				if (actor != null && actor instanceof AppIcon) {
					onWorkspaceLongPress((AppIcon) actor, x, y);
				} else if (!Launcher.getInstance().getDesktop()
						.isOverviewMode()) {
					Launcher.getInstance().getDesktop().enterOverview();
				}
				// Returning false lets the detector still report a tap for this touch, so
				// longPressed makes the tap handler skip it.
				longPressed = true;
				return false;
			}

			@Override
			public void tap(InputEvent event, float x, float y, int count,
					int button) {
				super.tap(event, x, y, count, button);
				if (!longPressed) {
					Actor actor = hit(x, y, true);
					if (actor != null && actor instanceof AppIcon) {
						((AppIcon) actor).launchApp();
					} else if (actor != null && actor instanceof WorkspaceScreen) {
						onEmptyTap();
					}
				}
				longPressed = false;
			};
		};

		this.addListener(gestureListener);
		effectController.setModel(this);
	}

	protected void onEmptyTap() {

	}

	public void cancelTouchFocus() {
		Stage stage = getStage();
		if (stage != null) {
			// Every other listener loses touch focus and gets a cancelled touch up, while this
			// listener keeps tracking the gesture.
			stage.cancelTouchFocusExcept(gestureListener, this);
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void scrollTo(int position) {
		scroller.scrollToPosition(position);
	}

	protected void onWorkspaceLongPress(AppIcon item, float x, float y) {
	}

	@Override
	public void layout() {
		super.layout();
		float width = getWidth();
		float height = getHeight();
		float offset = 0;
		// Pages sit side by side, page i at x = i * width; e.g. width 1080 puts page 2 at 2160.
		for (int i = 0; i < this.getPageCount(); i++) {
			Actor view = getPage(i);
			view.setBounds(offset, 0, width, height);
			offset += width;
		}
		updateBounds();
	}

	@Override
	public void act(float delta) {
		// Page content stops acting while a scroll runs, unless passThrough is on; the scroller
		// still updates every frame.
		if (scroller.isFinished() || passThrough) {
			super.act(delta);
		}
		scroller.update();
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
	}

	@Override
	public void onHide() {
		onScrollStopped();
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onPagesChanged(int layout, int count) {
	}

	@Override
	public void setCurrentPage(int page, int pageCount) {
		currentPage = page;
		notifyPageChanged(currentPage);
	}

	@Override
	public void setCurrentPage(int page) {
		// This overload marks the start of a scroll toward page, while the two-argument one only
		// notifies the listener.
		currentPage = page;
		onScrollStarted(currentPage);
	}

	@Override
	public void requestRender() {

		// With continuous rendering off, frames are drawn only on request.
		if (!Gdx.graphics.isContinuousRendering()) {
			Gdx.graphics.requestRendering();
		}

	}

	@Override
	public void onScrollBy(int dx, int dy) {
		super.scrollBy(dx, dy);
	}

	public void updateBounds() {
		int pageCount = getPageCount();
		scroller.setPageCount(pageCount);
		scroller.setSize((int) getWidth(), (int) getHeight());

		if (effectController != null) {
			effectController.updateLayout();
		}
	}

	@Override
	public PageLayout getScroller() {
		return scroller;
	}

	@Override
	public void setScroller(PageLayout scroller) {
		this.scroller = scroller;
	}

	@Override
	public void onDispose() {
	}

	protected void notifyPageChanged(int currentPage) {
		if (pageListener != null)
			pageListener.onPagesScrolled(getPageCount(), currentPage);
	}

	public interface PageListener {

		/**
		 * The pages have been scrolled
		 */
		public abstract void onPagesScrolled(int totalPages, int currentPage);

		/**
		 * Reports when scrolling has stopped
		 */
		public abstract void onScrollStopped();

		/**
		 * Reports when the page has been selected
		 */
		public abstract void onPageSelected(int selectedPage);
	}

	protected void onScrollStopped() {
		// On tablets, continuous rendering runs only between onScrollStarted and onScrollStopped.
		if (LayoutConfig.isTablet && Gdx.graphics.isContinuousRendering()) {
			Gdx.graphics.setContinuousRendering(false);
		}
		if (pageListener != null) {
			pageListener.onScrollStopped();
		}
		if (effectController != null) {
			effectController.start();
		}
	}

	protected void onScrollStarted(int page) {
		if (LayoutConfig.isTablet && !Gdx.graphics.isContinuousRendering()) {
			Gdx.graphics.setContinuousRendering(true);
		}
		if (pageListener != null) {
			pageListener.onPageSelected(page);
		}
		if (effectController != null) {
			effectController.stop();
		}
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	public void scrollToPage(int pageIndex) {
		scroller.animateTo(pageIndex, animDuration, null);
	}

	public int getCurrentIndex() {
		return this.currentPage;
	}

	boolean pagesPrepared = false;

	public void resetPages() {
		scrollTo(currentPage);
		WallpaperBackground.enabled = true;
		// Clearing the flag makes the next idle draw refresh every page again.
		pagesPrepared = false;
		for (int i = 0; i < getPageCount(); i++) {
			getPageView(i).refreshPage();
		}
	}

	private void drawPage(Batch batch, float parentAlpha, int idx, int curX) {
		int currentX = scroller.getFinalX();
		// Any active bounce turns the spring off before the page is drawn.
		if (scroller.getBounceFactor() != 0) {
			scroller.setSpringEnabled(false);
		}

		if (idx >= 0) {
			WorkspaceScreen page = (WorkspaceScreen) getPageActor(idx);
			// E.g. finalX 2160, curX -300, page 2 and width 1080 give 2160 - 300 - 2160 = -300.
			pageDrawer.render(batch, parentAlpha, page, currentX + curX - idx
					* getWidth(), 1);
		}
	}

	Actor getPageActor(int id) {
		return getPage(id);
	}

	public void setLocked(boolean locked) {
		PageLayout.setLocked(this, locked);
	}

	/**
	 * Looping swaps the scroller for a CircularPager, so the last page is followed by the first.
	 * The new scroller starts from scroll 0 and takes over the pages, their size and the current
	 * page.
	 */
	public void setLooping(boolean looping) {
		setScrollPosition(0, 0);
		scroller = looping ? new CircularPager(this) : new PageLayout(this);
		scroller.setOrientation(0);
		scroller.setDuration(animDuration);
		// Page count and size go to the new scroller before it is positioned on currentPage.
		updateBounds();
		scroller.scrollToPosition(currentPage);
	}

	/**
	 * A running page scroll jumps to the page it was heading for.
	 */
	public void stopScroll() {
		if (!scroller.isFinished()) {
			scrollTo(scroller.getTargetIndex());
		}
	}

	@Override
	public void drawPages(Batch batch, float parentAlpha) {
		// While a scroll or effect animation runs and passThrough is off, the EffectController
		// draws and the wallpaper background is disabled.
		if ((!scroller.isFinished() || (effectController != null && effectController
				.isAnimating()))
				&& !passThrough
				&& (effectController != null)) {
			// Clearing pagesPrepared makes the first idle frame afterwards refresh the pages.
			pagesPrepared = false;
			WallpaperBackground.enabled = false;
			effectController.draw(batch, parentAlpha);
		} else {
			if (!scroller.isFinished() || (effectController != null && effectController.isAnimating())) { 
				int curX = scroller.getOffset();
				int index0 = scroller.getPreviousIndex();
				int index1 = scroller.getNextIndex();
				int pageSize = scroller.getPageSize();

				// A positive offset is shifted back one page so curX lies in -pageSize..0; e.g.
				// pageSize 1080 and offset 300 draw index0 with -780 and index1 with 300.
				if (curX > 0) {
					curX -= pageSize;
				}
				if (passThrough) {
					pageContainer.drawVisibleChildren(batch, parentAlpha);
				} else if (curX == 0) {
					// A zero offset shows only index0.
					drawPage(batch, parentAlpha, index0, curX);
				} else {
					drawPage(batch, parentAlpha, index0, curX);
					drawPage(batch, parentAlpha, index1, curX + pageSize);
				}
			} else {

				// Pages are refreshed once per idle period, on its first frame.
				if (!pagesPrepared) {
					pagesPrepared = true;
					for (int i = 0; i < getPageCount(); i++) {
						getPageView(i).refreshPage();
					}
				}
				if (passThrough) {
					pageContainer.drawVisibleChildren(batch, parentAlpha);
				} else {
					// Idle frames draw only the current page.
					pageContainer.getChildren().get(currentPage)
							.draw(batch, parentAlpha);

				}
				WallpaperBackground.enabled = true;
			}
		}
	}
}
