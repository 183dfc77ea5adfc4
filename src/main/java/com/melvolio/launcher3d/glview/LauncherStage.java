/*
 * Creates a stage on a ScreenViewport and swaps in the given group for the root that Stage creates
 * by default.
 */
package com.melvolio.launcher3d.glview;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

/**
 * The launcher's stage: one stage unit is one screen pixel, and the given group is its root, so
 * every actor added to the stage is a child of that group.
 */
public class LauncherStage extends Stage {

    public LauncherStage(Group root) {
        super(new ScreenViewport());
        setRoot(root);
    }
}
