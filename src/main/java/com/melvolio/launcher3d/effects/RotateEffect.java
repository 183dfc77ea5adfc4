/*
 * Only chooses the curl: it hands PageCurlCoarse's render to FoldEffect, which does all the
 * drawing.
 */
package com.melvolio.launcher3d.effects;

/**
 * Each page bends round a cylinder (PageCurlCoarse) as it leaves: flat at x 0, fully bent a page
 * away. The draw is FoldEffect's.
 */
public class RotateEffect extends FoldEffect {

	public RotateEffect() {
		super(new PageCurlCoarse()::render);
	}
}
