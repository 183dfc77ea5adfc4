/*
 * Runs the launcher's libGDX scene: create builds a stage whose root holds the app list, the
 * workspace and the app drawer, then resize and render lay them out and draw them between the
 * wallpaper and the page indicator. Platform-side callers reach the scene through methods such as
 * loadApps, enterOverview, exitOverview, switchMode and setWallpaper, and most of these post their
 * work to the render thread with Gdx.app.postRunnable. State is shared through static flags
 * (WorkspaceDragController.overviewMode, animating, WallpaperBackground.enabled) and
 * LayoutConfig's static sizes and insets, which layoutViews and the transition methods read.
 */
package com.melvolio.launcher3d;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.drag.DragController;
import com.melvolio.launcher3d.glview.LauncherStage;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.DrawableCache;
import com.melvolio.launcher3d.workspace.AppDrawerPage;
import com.melvolio.launcher3d.workspace.AppDrawerPage2;
import com.melvolio.launcher3d.workspace.AppIcon;
import com.melvolio.launcher3d.workspace.FolderWidget;
import com.melvolio.launcher3d.workspace.GLWidgetIcon;
import com.melvolio.launcher3d.workspace.ItemTransition;
import com.melvolio.launcher3d.workspace.PageIndicator;
import com.melvolio.launcher3d.workspace.WallpaperBackground;
import com.melvolio.launcher3d.workspace.WorkspaceDragController;
import com.melvolio.launcher3d.workspace.WorkspaceScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * Main libgdx application for the launcher.
 * <p>Contains our main stage, main components and logic.
 */
public class LauncherGdxApp implements ApplicationListener, PagedView.PageListener {
    LauncherStage stage;

    // Main Components
    WorkspaceDragController workspace;
    PageIndicator indicator;
    WallpaperBackground wallpaper;
    AppDrawerPage2 appList;
    ItemTransition rootGroup;
    AppDrawerPage appDrawer;
    public DragController dragController;

    SpriteBatch batch;

    /**
     * Both are set by layoutViews and reused by the overview transitions, so those transitions
     * place the app list with the sizes from the last layout.
     */
    float margin = 0;
    float pageHeight = 0;

    /**
     * Static and shared; set to true when the exit-overview scale animation starts.
     */
    public static boolean animating = false;

    /**
     * Holds at most one task queued before create finishes; a second setWallpaper call before then
     * replaces the first.
     */
    Runnable pendingTask;
    /**
     * Guards setWallpaper: false until create has built the wallpaper and the stage.
     */
    boolean ready = false;
    boolean launched = false;
    List<AppInfo> apps = new ArrayList<AppInfo>();
    /**
     * Set by onInsetsChanged and cleared by render, which then lays out again on the render
     * thread.
     */
    boolean needsLayout = false;

    public LauncherGdxApp() {
    }

    @Override
    public void create() {
        ready = false;

        wallpaper = new WallpaperBackground();

        // With pedantic off, libGDX does not throw when a shader is given a uniform it does not
        // declare.
        ShaderProgram.pedantic = false;

        dragController = new DragController(Launcher.getInstance());
        DrawableCache.getInstance().clearAll();

        rootGroup = new ItemTransition();
        stage = new LauncherStage(rootGroup);

        batch = new SpriteBatch();

        workspace = new WorkspaceDragController();
        indicator = new PageIndicator();

        appList = new AppDrawerPage2();
        appList.setVisible(false);

        appDrawer = new AppDrawerPage();
        appDrawer.setVisible(false);

        workspace.setLooping(true);
        workspace.setPageListener(this);

        // Add order is draw order: appList is at the back and appDrawer in front. Later actors also
        // receive touches first.
        stage.getRoot().addActor(appList);
        stage.getRoot().addActor(workspace);
        stage.getRoot().addActor(appDrawer);

        // This is responsible for gestures and input
        Gdx.input.setInputProcessor(stage);

        // The model is started only after the workspace and stage exist, because loading apps
        // posts work that uses them.
        Launcher.getInstance().initModel();

        ready = true;
        // A wallpaper requested before create is posted now rather than run inline, so it runs on
        // the next frame.
        if (pendingTask != null) {
            Gdx.app.postRunnable(pendingTask);
            pendingTask = null;
        }
    }

    public DragController getDragController() {
        return dragController;
    }

    void layoutViews(int width, int height) {
        wallpaper.setSize(width, height);

        // Runs before the bounds below because the rest of this method reads LayoutConfig values.
        LayoutConfig.computeLayout(width, height);

        appDrawer.setBounds(0, 0, width, height);
        workspace.setBounds(0, 0, width, height);

        // The origin is the top centre, so the 0.8 overview scale shrinks the workspace toward the
        // top edge.
        workspace.setOriginX(width / 2);
        workspace.setOriginY(height);

        // Example: width 1080 and height 1920 give margin 54 and pageHeight about 384 - 54 = 330.
        margin = width * 0.05f;
        pageHeight = height * 0.19999999f - margin;

        appList.setBounds(0, LayoutConfig.insetBottom, width, pageHeight);

        // The indicator has three placements: between the app list and the workspace in overview,
        // a thin bar under the top inset while the drawer shows, and otherwise 1.25 cell heights
        // above the bottom inset.
        if (WorkspaceDragController.overviewMode) {
            // With the numbers above and screenHeight 1920, the gap term is (384 - 330 - 54) / 2 =
            // 0, so the bar sits right on top of the app list, margin high.
            indicator.setArea(0, LayoutConfig.insetBottom + pageHeight + (LayoutConfig.screenHeight * 0.19999999f - pageHeight - margin) / 2, LayoutConfig.screenWidth, margin);
        } else {
            if (isAppDrawerVisible()) {
                indicator.setArea(0, LayoutConfig.screenHeight - LayoutConfig.insetTop - LayoutConfig.screenWidth * 0.003f,
                        LayoutConfig.screenWidth, LayoutConfig.screenWidth * 0.003f);
            } else {
                indicator.setArea(0, LayoutConfig.insetBottom + LayoutConfig.portraitCellHeight * 1.25f, width, width * 0.003f);
            }
        }
    }

    @Override
    public void resize(int width, int height) {
        stage.getViewport().update(width, height);
        layoutViews(width, height);
    }

    @Override
    public void render() {
        // Inset changes arrive outside the frame, so they are applied here, before anything is
        // drawn.
        if (needsLayout) {
            needsLayout = false;
            layoutViews(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // The wallpaper is drawn before the stage so it stays behind, and the indicator is drawn
        // after so it stays on top.
        wallpaper.draw(batch, stage.getViewport().getCamera(), 1);

        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();

        indicator.draw(batch, stage.getViewport().getCamera(), 1);
    }

    @Override
    public void pause() {
        DrawableCache.getInstance().onLowMemory();
    }

    @Override
    public void resume() {
        DrawableCache.getInstance().onTrimMemory();
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
        indicator.dispose();

        DrawableCache.getInstance().clearAll();
    }

    public WorkspaceScreen createScreen() {
        // Rows come first, then columns.
        WorkspaceScreen screen = new WorkspaceScreen(LayoutConfig.portraitCellCountY, LayoutConfig.portraitCellCountX);
        screen.setBounds(0, 0, LayoutConfig.screenWidth, LayoutConfig.screenHeight);
        return screen;
    }

    /**
     * Loads apps into the workspace on the render thread.
     */
    public void loadApps(List<AppInfo> allApps) {
        apps.clear();
        apps.addAll(allApps);

        // The runnable reads the apps field when it runs, not when it was posted. A second
        // loadApps before the first runs means both build from the latest list. clearPages
        // keeps a rerun from stacking items.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                workspace.clearPages();

                for (int i = 0; i < apps.size(); i++) {
                    AppInfo app = apps.get(i);

                    // Screens must exist before bindAppInfo or getPageView looks them up by index.
                    ensureScreens(app);

                    bindAppInfo(app);

                    // A folder child goes into its folder's item, which bindAppInfo has just made
                    // sure exists on the folder's screen.
                    if (LauncherModel.isInsideFolder(app)) {
                        AppInfo folder = LauncherModel.findFolder(app);
                        int screenId = folder.screen;

                        // ensureScreens skips folder children, so the folder's screen must already
                        // exist from an earlier item in the list.
                        WorkspaceScreen screen = workspace.getPageView(screenId);
                        screen.findItem(folder).addItem(app);
                    } else {

                        if (app.type == AppInfo.ICON_TYPE) {
                            WorkspaceScreen screen = workspace.getPageView(app.screen);

                            // Items of type ICON_TYPE with any other widgetId add nothing.
                            if (app.widgetId == AppInfo.WIDGET_NONE) {
                                AppIcon icon = new AppIcon();
                                icon.bindInfo(app);
                                screen.addActor(icon);
                                screen.addItem(icon);
                            }  else if (app.widgetId == 10001){
                                GLWidgetIcon icon = new GLWidgetIcon();
                                icon.bindInfo(app);
                                screen.addActor(icon);
                                screen.addItem(icon);
                            }

                        } else if (app.type == AppInfo.ICON_FOLD_TYPE) {
                            // bound by bindAppInfo
                        }
                    }
                }
            }
		});
	}

    /**
     * Adds a folder item to a screen if none is there yet: the parent folder when a child is
     * passed, or the item itself when it is ICON_FOLD_TYPE. Example: for children A and B of
     * folder F, A creates F on F's screen, B finds it, and F itself, if it comes later in the
     * list, finds it too. The findItem check is what stops F being created three times.
     */
    private void bindAppInfo(AppInfo app) {
        WorkspaceScreen screen = null;
        AppInfo folder = null;

        if (LauncherModel.isInsideFolder(app)) {
            folder = LauncherModel.findFolder(app);
            int screenId = folder.screen;
            screen = workspace.getPageView(screenId);
        }

        // Only folder children and ICON_FOLD_TYPE items are bound here. For a child, the folder itself
        // is bound on the folder's screen.
        if (screen != null || app.type == AppInfo.ICON_FOLD_TYPE) {
            if (screen == null) {
                screen = workspace.getPageView(app.screen);
            } else {
                app = folder;
            }

            if (screen.findItem(app) == null) {
                screen.addItem(screen.createItem(app));
            }
        }
    }

    /**
     * Appends pages until the app's screen index exists; pages are added in order and each gets
     * its index as screenIndex. Example: with one page and app.screen 2, pages 1 and 2 are added.
     * Folder children are skipped because they sit on their folder's screen.
     */
    private void ensureScreens(AppInfo app) {
        if (!LauncherModel.isInsideFolder(app)) {
            int req = app.screen + 1;

            for (int i = 0; i < req; i++) {
                if (i >= workspace.getPageCount()) {
                    // add new screen
                    WorkspaceScreen screen = new WorkspaceScreen(LayoutConfig.portraitCellCountY, LayoutConfig.portraitCellCountX);
                    screen.setBounds(0, 0, LayoutConfig.screenWidth, LayoutConfig.screenHeight);
                    screen.screenIndex = i;
                    workspace.addPage(screen);
                }
            }
        }
    }

    public void onAppsChanged(List<AppInfo> apps) {

    }

    @Override
    public void onScrollStopped() {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPagesScrolled(int totalPages, int currentPage) {
        // The indicator shows whichever pager last reported here: the workspace, or the app drawer
        // after switchMode.
        indicator.setPages(totalPages, currentPage);
    }

    public boolean isOverviewMode() {
        // Returns false before create().
        return workspace == null ? false : WorkspaceDragController.overviewMode;
    }

    /**
     * Does nothing unless overview mode is on. Scrolling stops at once; the rest runs on the
     * render thread.
     */
    public void exitOverview() {
        if (WorkspaceDragController.overviewMode) {
            workspace.stopScroll();
            appDrawer.stopScroll();

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // When the last page is current, the workspace moves to the one before it.
                    // Example: 4 pages at page 3 go to page 2; with one page, max keeps it at 0.
                    if (workspace.getCurrentPage() == workspace.getPageCount() - 1) {
                        workspace.setCurrentScreen(Math.max(0, workspace.getPageCount() - 2));
                        Gdx.graphics.requestRendering();
                    }

                    Launcher.getInstance().setFullscreen(true);
                    workspace.setOverviewMode(false);
                    workspace.onExitOverview();
                    animating = true;
                    workspace.addAction(Actions.sequence(Actions.scaleTo(1f, 1f, 0.2f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            workspace.onScaleFinished();
                        }
                    })
                    ));
                    indicator.setArea(0, LayoutConfig.insetBottom + LayoutConfig.portraitCellHeight * 1.25f, LayoutConfig.screenWidth, LayoutConfig.screenWidth * 0.003f);
                    onPagesScrolled(workspace.getPageCount(), workspace.getCurrentPage());
                    // The app list starts from its resting place and slides below the screen by
                    // its own height plus the bottom inset. Only after that move does it hide and
                    // drop its icons.
                    appList.setPosition(0, LayoutConfig.insetBottom);
                    appList.addAction(Actions.sequence(Actions.moveTo(0, -(pageHeight + LayoutConfig.insetBottom), 0.2f), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    appList.setVisible(false);
                                    appList.clearIcons();
                                }
                            })
                    ));

                    // This runs right away, before either animation has played; the actions
                    // advance in later stage.act calls.
                    workspace.afterExitOverview();
                }
            });
        }
    }

    /**
     * Mirrors exitOverview: does nothing if overview is already on, scales the workspace to 0.8
     * and slides the app list up from below the screen.
     */
    public void enterOverview() {
        if (!WorkspaceDragController.overviewMode) {
            workspace.stopScroll();
            appDrawer.stopScroll();

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Launcher.getInstance().setFullscreen(false);

                    workspace.setOverviewMode(true);
                    workspace.onEnterOverview();
                    workspace.addAction(Actions.sequence(
                            Actions.scaleTo(0.8f, 0.8f, 0.2f)
                            , Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            workspace.onScaleFinished();
                        }
                    })
                    ));
                    onPagesScrolled(workspace.getPageCount(), workspace.getCurrentPage());
                    indicator.setArea(0, LayoutConfig.insetBottom + pageHeight + (LayoutConfig.screenHeight * 0.19999999f - pageHeight - margin) / 2, LayoutConfig.screenWidth, margin);
                    appList.setPosition(0, -(pageHeight + LayoutConfig.insetBottom));
                    appList.addAction(Actions.moveTo(0, LayoutConfig.insetBottom, 0.2f));
                    appList.setVisible(true);
                    // Icons are filled in here and cleared again when exitOverview finishes its
                    // slide out.
                    appList.populateApps();

                    workspace.afterEnterOverview();
                }
            });
        }
    }

    public WorkspaceDragController getWorkspace() {
        return workspace;
    }

    public Stage getStage() {
        return stage;
    }


    public ItemTransition getItemTransition() {
        return rootGroup;
    }

    /**
     * Only a positive top inset is applied; left and right are ignored, and the bottom inset is
     * stored only along with a top inset.
     */
    public void onInsetsChanged(int l, int t, int r, int b) {
        if (t > 0) {
            // relayout on the next frame
            needsLayout = true;
            LayoutConfig.insetTop = t;
            LayoutConfig.insetBottom = b;
        }
    }

    /**
     * Mode 1 shows the app drawer if it is hidden; any other mode returns to the workspace if the
     * drawer is showing. Either way, scrolling on both pagers stops first.
     */
    public void switchMode(int mode) {
        workspace.stopScroll();
        appDrawer.stopScroll();

        if (mode == 1) {
            if (!isAppDrawerVisible()) {
                try {
                    workspace.getColor().a = 1;
                    // Centre origin so the shrink to half size is about the middle; showWorkspace
                    // puts the top-centre origin back at the end.
                    workspace.setOrigin(workspace.getWidth() / 2, workspace.getHeight() / 2);
                    workspace.addAction(Actions.sequence(Actions.parallel(Actions.alpha(0, 0.25f), Actions.scaleTo(0.50f, 0.50f, 0.25f)),
                                Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                workspace.getColor().a = 0;
                                workspace.setVisible(false);
                            }
                        })
                    ));

                    // The drawer starts one screen height below and transparent, then slides up
                    // and fades in at the same 0.25 s pace as the workspace fade.
                    appDrawer.setY(-LayoutConfig.screenHeight);
                    appDrawer.getColor().a = 0;
                    appDrawer.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, 0, 0.25f), Actions.alpha(1, 0.25f)),
                                Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                appDrawer.getColor().a = 1;
                            }
                        })
                    ));

                    appDrawer.bindApps(Launcher.getInstance().getLoadedApps());

                    // From here the indicator tracks the drawer's pages and takes the compact
                    // style under the top inset.
                    onPagesScrolled(appDrawer.getPageCount(), appDrawer.getCurrentPage());
                    indicator.compact = true;

                    indicator.setArea(0, LayoutConfig.screenHeight - LayoutConfig.insetTop - LayoutConfig.screenWidth * 0.003f,
                            LayoutConfig.screenWidth, LayoutConfig.screenWidth * 0.003f);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } else if (isAppDrawerVisible()) {
            showWorkspace();
        }
    }

    public boolean isAppDrawerVisible() {
        // This stays true while the drawer's hide animation plays, until its final run step hides
        // it.
        return appDrawer.isVisible();
    }

    /**
     * Reverses switchMode: the workspace grows back to full scale from transparent while the
     * drawer slides a screen height down and fades out.
     */
    public void showWorkspace() {
        // Static flag; this is the only place in this class that sets it.
        WallpaperBackground.enabled = true;
        workspace.setVisible(true);
        // Centre origin so the scale back to 1 mirrors the shrink; the final step restores the
        // top-centre origin that the overview scale uses.
        workspace.setOrigin(workspace.getWidth() / 2, workspace.getHeight() / 2);
        workspace.getColor().a = 0;
        workspace.addAction(Actions.sequence(Actions.parallel(Actions.alpha(1, 0.25f), Actions.scaleTo(1, 1, 0.25f)),
                    Actions.run(new Runnable() {
                @Override
                public void run() {
                    workspace.getColor().a = 1;
                    workspace.setOrigin(workspace.getWidth() / 2, workspace.getHeight());
                }
            })
        ));

        appDrawer.setY(0);
        appDrawer.getColor().a = 1;
        appDrawer.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -LayoutConfig.screenHeight, 0.25f), Actions.alpha(0, 0.25f)),
                    Actions.run(new Runnable() {
                @Override
                public void run() {
                    appDrawer.getColor().a = 0;
                    // The workspace visibility is repeated here so it is visible when the drawer
                    // finishes hiding.
                    workspace.setVisible(true);
                    appDrawer.setVisible(false);

                    // The indicator goes back to the workspace's pages only once the drawer is
                    // hidden, so it keeps showing the drawer's pages during the animation.
                    onPagesScrolled(workspace.getPageCount(), workspace.getCurrentPage());
                    indicator.compact = false;
                    indicator.setArea(0, LayoutConfig.insetBottom + LayoutConfig.portraitCellHeight * 1.25f,  LayoutConfig.screenWidth, LayoutConfig.screenWidth * 0.003f);
                }
            })
        ));
    }

    public PageIndicator getIndicator() {
        return indicator;
    }

    /**
     * Removes only the first FolderWidget among the root group's children and returns whether one
     * was found; the break ends the loop right after remove changes the child list.
     */
    public boolean removeOverlay() {
        boolean removed = false;

        for (int i = 0; i < rootGroup.getChildren().size; i++) {
            Actor actor = rootGroup.getChildren().get(i);

            if (actor instanceof FolderWidget) {
                actor.remove();
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Before create, the task is held in pendingTask and posted when create finishes; afterwards
     * it is posted straight to the render thread. Both paths skip the call if no wallpaper object
     * exists yet.
     */
    public void setWallpaper(final String path) {
        if (ready) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (wallpaper != null) {
                        wallpaper.setWallpaper(path);
                    }
                }
            });
        } else {
            pendingTask = new Runnable() {
                @Override
                public void run() {
                    if (wallpaper != null) {
                        wallpaper.setWallpaper(path);
                    }
                }
            };
        }
    }

}
