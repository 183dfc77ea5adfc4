/*
 * A scene2d widget that draws an app's icon with a label badge below it, positioned inside a
 * workspace cell. bindInfo and bindInfoBounce store the AppInfo and ask DrawableCache for the icon
 * and label drawables asynchronously; the callbacks assign the drawables and start a grow-in
 * animation. layout turns cell metrics from Dimens into draw sizes and offsets, or for widgets
 * fits the image to the bounds, and draw uses those values on every frame. draw can also add a
 * globe backdrop and a wobble, and launchApp posts a package launch to the UI thread.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.melvolio.launcher3d.Dimens;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LauncherApplication;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.utils.AppLoader;
import com.melvolio.launcher3d.utils.DrawableCache;

public class AppIcon extends Widget
{
	/**
	 * Insets used only by fitIconToBounds when a widget's image is fitted to the bounds.
	 */
	public float padBottom = 0;
	public float padTop = 0;
	public float padLeft = 0;
	public float padRight = 0;
	/**
	 * Sizes and offsets computed in layout; the offsets are relative to the widget's x and y.
	 */
	float drawWidth = 0;
	float drawHeight = 0;
	float offsetX = 0;
	float offsetY = 0;
	float badgeWidth = 0;
	float badgeHeight = 0;
	float badgeOffsetX = 0;
	float badgeOffsetY = 0;
	protected TextureRegionDrawable iconDrawable;
	TextureRegionDrawable badgeDrawable;
	protected AppInfo info;
	protected boolean selected = false;
	boolean showBadge = true;
	/**
	 * Advances by 0.1 per frame while wobbling and is reset to 0 otherwise.
	 */
	float wavePhase = 0;
	public boolean wobbling = false;
	public boolean showGlobe = false;
	
	public AppIcon()
	{
		super();
	}
	
	public AppIcon(TextureRegionDrawable drawable)
	{
		super();
		iconDrawable = drawable;
	}
	
	public TextureRegionDrawable getIconDrawable()
	{
		return iconDrawable;
	}
	
	public AppInfo getInfo()
	{
		return info;
	}
	
	@Override
	public float getPrefWidth()
	{
		// Preferred size follows the drawable, so it is 0 until the asynchronous icon load
		// finishes.
		return iconDrawable != null ? iconDrawable.getMinWidth() : 0;
	}
	
	@Override
	public float getPrefHeight()
	{
		return iconDrawable != null ? iconDrawable.getMinHeight() : 0;
	}
	
	boolean useBadge = true;
	
	public void bindInfo(final AppInfo appInfo)
	{
		this.info = appInfo;
		DrawableCache.getInstance().loadIconAsync(info, new DrawableCache.DrawableCallback()
		{
			@Override
			public void onLoaded(Drawable drawable)
			{
				iconDrawable = (TextureRegionDrawable) drawable;
				// A widget is fitted to the drawable's size, so it is laid out again.
				invalidate();
				// The icon grows from nothing to full size around its center over 0.35 s.
				setOrigin(getWidth() / 2, getHeight() / 2);
				setScale(0, 0);
				addAction(Actions.scaleTo(1, 1, 0.35F));
			}
		});
		// Widgets get no label; every other item asks for its label drawable as well.
		if (useBadge && !appInfo.isWidget())
		{
			DrawableCache.getInstance().loadLabelAsync(info, new DrawableCache.DrawableCallback()
			{
				@Override
				public void onLoaded(Drawable drawable)
				{
					badgeDrawable = (TextureRegionDrawable) drawable;
				}
			});
		}
	}
	
	public void bindInfoBounce(final AppInfo info)
	{
		this.info = info;
		DrawableCache.getInstance().loadIconAsync(info, new DrawableCache.DrawableCallback()
		{
			@Override
			public void onLoaded(Drawable drawable)
			{
				iconDrawable = (TextureRegionDrawable) drawable;
				setOrigin(getWidth() / 2, getHeight() / 2);
				setScale(0, 0);
				// Grows to 80% in 0.25 s and then sets that scale outright, so drawer icons stay
				// at 80%.
				SequenceAction action = Actions.sequence(Actions.scaleTo(0.8f, 0.8f, 0.25F), Actions.run(new Runnable()
				{
					@Override
					public void run() {
						setScale(0.8f, 0.8f);
					}
				}));
				addAction(action);
			}
		});
		if (useBadge && !info.isWidget())
		{
			DrawableCache.getInstance().loadLabelAsync(info, new DrawableCache.DrawableCallback()
			{
				@Override
				public void onLoaded(Drawable drawable)
				{
					badgeDrawable = (TextureRegionDrawable) drawable;
				}
			});
		}
	}
	
	@Override
	public void layout()
	{
		super.layout();
		if (info != null)
		{
			if (info.isWidget())
			{
				showBadge = false;
				fitIconToBounds();
			}
			else
			{
				showBadge = true;
				float cellWidth = Dimens.cellWidth;
				float cellHeight = Dimens.cellHeight;
				float iconWidth = Dimens.cellWidth;
				float labelWidth = Dimens.labelWidth;
				float labelHeight = Dimens.labelHeight;
				drawWidth = iconWidth;
				drawHeight = iconWidth;
				offsetX = (cellWidth - drawWidth) / 2;
				// Example: with cellWidth 80, cellHeight 120, labelHeight 20 and gap 4, the spare
				// space is 120 - 80 - 20 - 4 = 16, so the icon sits at offsetY = 8 + 24 = 32 and
				// the label at 8.
				offsetY = (cellHeight - drawHeight - labelHeight - Dimens.labelGap) / 2 + labelHeight + Dimens.labelGap;
				badgeWidth = labelWidth;
				badgeHeight = labelHeight;
				// Centers the label under the icon; a label 100 wide under an 80-wide icon starts
				// at -10.
				badgeOffsetX = -(labelWidth - iconWidth) / 2;
				badgeOffsetY = (cellHeight - drawHeight - labelHeight - Dimens.labelGap) / 2;
			}
		}
	}
	
	public void fitIconToBounds()
	{
		float prefWidth = getPrefWidth();
		float prefHeight = getPrefHeight();
		float containerWidth = getWidth() - padLeft - padRight;
		float containerHeight = getHeight() - padBottom - padTop;
		// Uses the smaller ratio so the image keeps its aspect ratio; a 64x32 image in a 100x100
		// area scales by 1.5625 to 100x50 and is centered 25 above padBottom.
		float scale = Math.min(containerWidth / prefWidth, containerHeight / prefHeight);
		drawWidth = prefWidth * scale;
		drawHeight = prefHeight * scale;
		offsetX = padLeft + (containerWidth - drawWidth) / 2;
		offsetY = padBottom + (containerHeight - drawHeight) / 2;
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha)
	{
		validate();
		// The batch tint is saved and restored at the end, so this icon's color and alpha do not
		// carry over to later actors.
		float savedColor = batch.getPackedColor();
		batch.setColor(this.getColor().r, this.getColor().g, this.getColor().b, this.getColor().a * parentAlpha);
		final float x = getX();
		final float y = getY();
		if (showGlobe)
		{
			Drawable globe = DrawableCache.getInstance().loadDrawable("user_folder_wave_globe.png");
			if (globe != null)
			{
				globe.draw(batch, x + offsetX, y + offsetY, drawWidth, drawHeight);
			}
		}
		if (iconDrawable != null)
			if (wobbling)
			{
				wavePhase += 0.1f;
				// The sway of up to 20 is used both as an x shift and as a rotation in degrees.
				float swayOffset = 20 * MathUtils.sin(wavePhase);
				iconDrawable.draw(batch, x + swayOffset + offsetX, y + offsetY, drawWidth / 2, drawHeight / 2, drawWidth, drawHeight, getScaleX(), getScaleY(), swayOffset);
			}
			else
			{
				wavePhase = 0;
				// The actor's scale and rotation are applied around the center of the drawn image.
				iconDrawable.draw(batch, x + offsetX, y + offsetY, drawWidth / 2, drawHeight / 2, drawWidth, drawHeight, getScaleX(), getScaleY(), getRotation());
			}
		if (showBadge && badgeDrawable != null)
			badgeDrawable.draw(batch, x + badgeOffsetX, y + badgeOffsetY, badgeWidth / 2, badgeHeight / 2, badgeWidth, badgeHeight, getScaleX(), getScaleY(), getRotation());
		batch.setPackedColor(savedColor);
	}
	
	public void launchApp()
	{
		// Only visible, non-widget icons launch; the null check inside covers info having been
		// cleared before the UI thread runs the launch.
		if (this.isVisible() && !info.isWidget()) Launcher.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (info != null) AppLoader.launchPackage(LauncherApplication.getInstance(), info.packageName);
			}
		});
	}
	
	@Override
	public void clear()
	{
		// Drops the drawables and the info, so the widget then draws nothing and launches nothing.
		super.clear();
		iconDrawable = null;
		badgeDrawable = null;
		info = null;
	}
}
