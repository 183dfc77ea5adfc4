/*
 * A drawer page that shows every loaded app as a horizontally paging row of icons, with a title
 * image and a menu button above it. Tapping an icon places a copy of that app on a free cell of
 * the current workspace screen and saves it. A bobbing copy then flies from the drawer to that
 * cell through the desktop's ItemTransition, and the new icon stays hidden until the flight ends.
 * The transition's running flag gates new additions, so only one addition can be in progress at a
 * time. populateApps reads getHeight(), so it needs setBounds to have run first.
 */
package com.melvolio.launcher3d.workspace;

import android.graphics.Color;
import android.widget.Toast;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.melvolio.launcher3d.Dimens;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LauncherModel;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.utils.DrawableCache;

import java.util.List;

public class AppDrawerPage2 extends WidgetGroup
{
	/**
	 * Created lazily on the first setBounds, because its text drawable needs the sized title area.
	 */
	Image titleImage;
	PagedScrollView scroll;
	/**
	 * Content of the scroll pane; populateApps widens it to hold all icons in one row.
	 */
	Group iconGroup = new Group();
	Image menuButton;
	
	public AppDrawerPage2()
	{
		scroll = new PagedScrollView(iconGroup);
		scroll.setTransform(true);
		// Only horizontal scrolling is allowed, and it snaps to pages.
		scroll.setScrollingDisabled(false, true);
		scroll.setPagingEnabled(true);
		this.addActor(scroll);
		menuButton = new Image(DrawableCache.getInstance().loadDrawable("drawer_more_button.png"));
		this.addActor(menuButton);
		menuButton.addListener(new ClickListener()
		{
			@Override
			public void clicked(InputEvent event, float x, float y)
			{
				super.clicked(event, x, y);
				// Click handling runs on the render thread, while an Android Toast must be shown
				// from the UI thread, so the toast is posted there.
				Launcher.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(Launcher.getInstance(), "菜单", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	@Override
	public void setBounds(float x, float y, float width, float height)
	{
		super.setBounds(x, y, width, height);
		float rowHeight = Dimens.drawerCellHeight;
		// The scroller is one drawer row tall and spans the full width along the bottom of the
		// page.
		scroll.setBounds(0, 0, width, rowHeight);
		// The title is 18% of the page height and 25% of its width; on a page 500 high it is 90
		// high, with its top 30 below the page top, so y = 500 - 90 - 30 = 380.
		float titleHeight = this.getHeight() * 0.18f;
		float titleWidth = width * 0.25f;
		// Built once so that later setBounds calls only resize it instead of adding a second
		// title.
		if (titleImage == null)
		{
			titleImage = new Image(DrawableCache.getInstance().createTextDrawable("应用程序", titleWidth, titleHeight, Color.WHITE));
			this.addActor(titleImage);
		}
			titleImage.setBounds(Dimens.cellWidth * 0.2f, this.getHeight() - titleHeight - titleHeight / 3, titleWidth, titleHeight);
		float imgWidth = Dimens.cellWidth * 0.4F;
		float imgHeight = imgWidth;
		float marginTop = 0.225F * imgWidth;
		float marginRight = Dimens.cellWidth * 0.12F;
		// Square button 40% of cellWidth wide, at the top right clear of the title. A cellWidth of
		// 100 gives 40x40, 9 below the top and 12 from the right.
		menuButton.setBounds(width - marginRight - imgWidth, height - imgHeight - marginTop, imgWidth, imgHeight);
	}
	
	@Override
	public void layout()
	{
		super.layout();
	}
	
	public void populateApps()
	{
		// The gap between icons is 15% of the page height, so bounds must already be set.
		final float itemSpan = getHeight() * 0.15f;
		List<AppInfo> allApps = Launcher.getInstance().getLoadedApps();
		// With a null or empty list the existing icons stay in place and only the scroller is
		// invalidated.
		if (allApps != null && allApps.size() > 0)
		{
			float cellWidth = Dimens.drawerCellWidth;
			float cellHeight = Dimens.drawerCellHeight;
			iconGroup.clearChildren();
			// Width is n cells plus n+1 gaps; 3 apps with cells 100 wide and gaps of 30 give 300 +
			// 120 = 420, with icons at x 30, 160 and 290.
			iconGroup.setBounds(0, 0, allApps.size() * cellWidth + (allApps.size() + 1) * itemSpan, cellHeight);
			float startX = itemSpan;
			for (final AppInfo appInfo : allApps)
			{
				final DrawerAppIcon icon = new DrawerAppIcon();
				icon.bindInfoBounce(appInfo);
				icon.setBounds(startX, 0, cellWidth, cellHeight);
				icon.addListener(new ClickListener()
				{
					@Override
					public void clicked(InputEvent event, float x, float y)
					{
						// Each listener captures its own icon, so a tap adds the app that was
						// tapped.
						addAppToDesktop(icon);
					}
				});
				iconGroup.addActor(icon);
				startX += cellWidth + itemSpan;
			}
		}
		scroll.invalidate();
	}
	
	private void addAppToDesktop(final AppIcon source)
	{
		WorkspaceScreen screen = Launcher.getInstance().getDesktop().getWorkspace().getCurrentScreen();
		// While a transition is running, the tap is ignored entirely.
		if (!Launcher.getInstance().getDesktop().getItemTransition().running)
		{
			if (screen != null && screen.full)
			{
				Launcher.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(Launcher.getInstance(), "无法添加，没有空位置", Toast.LENGTH_SHORT).show();
					}
				});
			}
			else if (screen != null && !screen.isFull())
			{
				// Set before the cell search, so a second tap during this one is ignored.
				Launcher.getInstance().getDesktop().getItemTransition().running = true;
				// Filled by findFreeCell with the column and row of a free 1x1 cell.
				final int[] cells = new int[2];
				if (!screen.findFreeCell(cells, 1, 1))
				{
					Launcher.getInstance().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The flag is cleared inside the posted Runnable, so it stays set
							// until the UI thread runs it.
							Launcher.getInstance().getDesktop().getItemTransition().running = false;
							Toast.makeText(Launcher.getInstance(), "无法添加，没有空位置", Toast.LENGTH_SHORT).show();
						}
					});
				}
				else
				{
					AppInfo newInfo = null;
					try
					{
						// The desktop item is built from a clone of the drawer icon's info rather
						// than from the same object.
						newInfo = source.getInfo().clone();
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
					// The new item is given the free cell, a 1x1 span and the current screen
					// index, and is then persisted.
					final AppIcon added = screen.addIcon(newInfo);
					added.getInfo().cellX = cells[0];
					added.getInfo().cellY = cells[1];
					added.getInfo().spanX = 1;
					added.getInfo().spanY = 1;
					added.getInfo().minSpanX = 1;
					added.getInfo().minSpanY = 1;
					added.getInfo().screen = screen.screenIndex;
					LauncherModel.saveOrUpdate(added.getInfo());
					// Kept hidden until the transition's onEnd, so only the flying copy is seen
					// during the move.
					added.setVisible(false);
					screen.addActor(added);
					screen.attachIcon(added);
					float[] pos = screen.computePosition(added.getInfo().cellX, added.getInfo().cellY, added.getInfo().spanX, added.getInfo().spanY);
					added.setPosition(pos[0], pos[1]);
					// Both vectors start at (0,0), so localToStageCoordinates yields each actor's
					// origin in stage coordinates.
					Vector2 to = new Vector2();
					added.localToStageCoordinates(to);
					Vector2 from = new Vector2();
					source.localToStageCoordinates(from);
					BobbingIcon bobbingIcon = new BobbingIcon(added.iconDrawable);
					// The flying copy starts with the drawer icon's size, so its fitted image
					// matches the source.
					bobbingIcon.setBounds(source.getX(), source.getY(), source.getWidth(), source.getHeight());
					Launcher.getInstance().getDesktop().getItemTransition().start(bobbingIcon, from, to, new ItemTransition.TransitionListener()
					{
						@Override
						public void onStart(BobbingIcon bobbingIcon)
						{
							
						}
						
						@Override
						public void onEnd(BobbingIcon bobbingIcon)
						{
							added.setVisible(true);
						}
					});
				}
			}
			else
			{
				Launcher.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(Launcher.getInstance(), "无法添加，没有空位置", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	@Override
	public void act(float delta)
	{
		super.act(delta);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha)
	{
		// Follows the usual group draw, but paints the background under the same transform before
		// the children.
		validate();
		if (isTransform())
		{
			applyTransform(batch, computeTransform());
		}
		drawBackground(batch, parentAlpha);
		drawChildren(batch, parentAlpha);
		if (isTransform()) resetTransform(batch);
	}
	
	public void drawBackground(Batch batch, float parentAlpha)
	{
		// A nine-patch background is looked up through the cache on each draw and stretched over
		// the whole page.
		Drawable drawable = DrawableCache.getInstance().loadDrawable("screen_edit_item_bg.9.png");
		if (drawable != null)
		{
			drawable.draw(batch, 0, 0, getWidth(), getHeight());
		}
	}
	
	public void clearIcons()
	{
		if (iconGroup != null) iconGroup.clearChildren();
	}
}
