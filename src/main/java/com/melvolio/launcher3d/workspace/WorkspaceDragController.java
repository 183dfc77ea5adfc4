/*
 * Handles icon drag and drop on a paged desktop. The desktop is both the drag source and a drop
 * target, and it also places items dragged in from other sources such as folder overlays. While a
 * drag moves, onDragMove finds the nearest cell on the current page and passes it to
 * updateDropTarget, which arms delayed swap or merge highlights. onDragMove also schedules delayed
 * reorder and edge page-switch tasks on the libGDX Timer, and the int dragState plus shared fields
 * like targetCell and dragPosition tie these tasks together. On drop, the code tries a
 * folder-making swap, then a merge into an existing folder, then a free grid area, and otherwise
 * snaps the icon back. Overview mode adds an extra last page, the delete button and page insertion
 * or removal.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LauncherGdxApp;
import com.melvolio.launcher3d.LauncherModel;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.drag.DragController;
import com.melvolio.launcher3d.drag.DragSource;
import com.melvolio.launcher3d.drag.DropTarget;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.DrawableCache;

import java.util.ArrayList;

/**
 * Registers itself with the inherited dragController in several roles: as DropTarget for drops on
 * the grid, as DragSource for icons it starts dragging, and as DragScroller.
 */
public class WorkspaceDragController extends PagedView implements DragSource, DropTarget, DragScroller {
    /**
     * When false, drops still move and animate icons, but nothing is written through
     * LauncherModel.saveOrUpdate and acceptsDrop reports false.
     */
    public boolean persistChanges = true;
    /** WORKSPACE ORGANIZATION STUFF **/
    WorkspaceScreen homeScreen;
    /**
     * Set by ScreenSwitchTask and cleared by a follow-up timer task screenSwitchDelay later. While
     * it is true, onDragMove does nothing and drops skip the swap attempt.
     */
    boolean isSwitchingScreen = false;
    /**
     * Seconds, as Timer.schedule takes seconds. The same delay also times the swap and merge
     * highlight tasks and the end of isSwitchingScreen.
     */
    float screenSwitchDelay = .25f;
    private final ScreenSwitchTask screenSwitchTask = new ScreenSwitchTask();

    /**
     * Seconds the pointer must rest on a new fitting cell before ReorderTask rearranges the grid.
     */
    float reorderDelay = .25f;
    private final ReorderTask reorderTask = new ReorderTask();

    /**
     * The x value is the raw drag x. The y value is flipped against this view's height and moved
     * by half the drag view's height. Example: height 800, y 300, yOffset 20, drag view 100 high
     * gives 800 - 280 - 50 = 470.
     */
    private float[] dragPosition = new float[2];
    /**
     * Page currently under the drag. It is changed through setTargetScreen so that the old page
     * gets onDragLeave and the new page gets onDragEnter.
     */
    private WorkspaceScreen targetScreen = null;
    /**
     * Cell that ReorderTask last targeted; -1 means none. onDragMove only schedules a reorder when
     * the fitting cell differs from this one.
     */
    private int lastCellX = -1;
    private int lastCellY = -1;

    /**
     * 0 = nothing pending, 1 = swap highlight armed, 2 = merge highlight armed, 3 = a reorder
     * found room. Only setDragState changes it, and it clears the matching candidates and tasks.
     */
    private int dragState = 0;
    /**
     * Shared output buffer. findNearestCell and findDropArea return an array that is assigned back
     * here, and a negative coordinate means no area was found.
     */
    private int[] targetCell = new int[2];

    /**
     * Cell hovered on the last move. A change resets dragState to 0 so that swap or merge can be
     * armed again for the new cell.
     */
    private int lastHoverX = -1;
    private int lastHoverY = -1;

    /**
     * Icons whose showGlobe highlight is on. Clearing these lists turns the highlight off again.
     */
    ArrayList<AppIcon> swapCandidates = new ArrayList<AppIcon>();
    ArrayList<AppIcon> mergeCandidates = new ArrayList<AppIcon>();
    private final SwapTask swapTask = new SwapTask();
    private final MergeTask mergeTask = new MergeTask();
    /**
     * Written only by canSwapAt, as 55% of the cell size. trySwapIcons, tryMergeIntoFolder and
     * canMergeAt compare against the last value written.
     */
    private float maxDropDistance;
    /**
     * One-shot gates. Both are opened by onWorkspaceLongPress and resetDropFlags, and the first
     * attempt that gets past the early checks in trySwapIcons or tryMergeIntoFolder closes them.
     */
    private boolean swapAllowed = false;
    private boolean mergeAllowed = false;
    /**
     * Scratch vector for the edge bounds in findAdjacentScreen, kept to avoid allocating on every
     * drag move.
     */
    Vector2 tmpPoint = new Vector2();

    /**
     * Set by acceptDrop when it already swapped or merged an item from another source. onDrop then
     * only resets and clears this flag instead of placing the item a second time.
     */
    boolean dropHandled = false;

    /** WORKSPACE ICONS **/
    DeleteDropTarget deleteIcon = new DeleteDropTarget(DrawableCache.getInstance().loadDrawable("icon_delete.png"));
    /**
     * The delete and uninstall targets are added as children only for the length of a drag. They
     * fill the top strip that layout computes.
     */
    UninstallIcon uninstallIcon = new UninstallIcon(DrawableCache.getInstance().loadDrawable("icon_uninstall.png"));
    /**
     * Removes the current page when clicked. It is only attached in overview mode.
     */
    DeleteButton deleteButton = new DeleteButton(DrawableCache.getInstance().loadDrawable("icon_delete.png"));

    /**
     * Constructor for a new paged view
     */
    public WorkspaceDragController() {
        super();

        // Starts hidden. In overview mode notifyPageChanged sets its visibility per page.
        deleteButton.setVisible(false);
        deleteButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                deleteCurrentScreen();
            }
        });

        // onDragStart attaches the two drop icons and leaves fullscreen. onDragEnd detaches them,
        // restores fullscreen outside overview, brings back the delete button in overview, and
        // unregisters the drop targets.
        dragController.addDragListener(new DragController.DragListener() {
            @Override
            public void onDragStart(DragSource dragSource, Object dragInfo, int dragAction) {
                WorkspaceDragController.super.addActor(deleteIcon);
                WorkspaceDragController.super.addActor(uninstallIcon);

                Launcher.getInstance().setFullscreen(false);
                if(passThrough) {
                    hideDeleteButton();
                }
            }
            @Override
            public void onDragEnd() {
                deleteIcon.remove();
                uninstallIcon.remove();
                if(!passThrough) {
                    Launcher.getInstance().setFullscreen(true);
                }
                if(passThrough) {
                    showDeleteButton();
                }
                // Drop registration lasts for one drag only. registerListeners must run again
                // before the next drag, as onWorkspaceLongPress and closeFolder do.
                unregisterListeners();
            }
        });
    }
    /**
     * Adds this view as scroller, as listener and as drop target, plus the delete and uninstall
     * icons as drop targets. Call it before dragController.startDrag so the first move events
     * reach them.
     */
    public void registerListeners() {
        dragController.addDragScroller(this);
        dragController.addDropTarget(this);
        dragController.addDropTarget(deleteIcon);
        dragController.addDropTarget(uninstallIcon);
        dragController.addListener(this);
    }
    public void unregisterListeners() {
        dragController.removeDropTarget(this);
        dragController.removeDropTarget(deleteIcon);
        dragController.removeDropTarget(uninstallIcon);
        dragController.removeListener(this);
    }
    /**
     * The parent check keeps repeated calls from attaching the button twice.
     */
    public void showDeleteButton() {
        if(deleteButton.getParent() == null)
            super.addActor(deleteButton);
    }
    /**
     * The parent check makes the call a no-op when the button is already detached.
     */
    public void hideDeleteButton() {
        if(deleteButton.getParent() != null)
            deleteButton.remove();
    }

    @Override
    protected void notifyPageChanged(int newPage) {
        super.notifyPageChanged(newPage);

        // Outside overview (passThrough off) the delete button is left as it is.
        if(!passThrough)
            return;

        // && binds tighter than ||, so the button hides when (a home page exists and this is the
        // last page) or a drag runs or this is page 0. Example: 4 pages with home page, page 3
        // hides and page 1 shows.
        if(homeScreen != null && newPage == getPageCount() - 1 || dragController.isDragging() || newPage == 0) {
            deleteButton.setVisible(false);
        }
        else {
            deleteButton.setVisible(true);
        }
    }

    @Override
    protected void onScrollStopped() {
        super.onScrollStopped();
    }

    @Override
    protected void onScrollStarted(int page) {
        super.onScrollStarted(page);
    }

    @Override
    public void layout() {
        super.layout();

        // The strip height is 20% of the width. Example: width 1080 gives 216; delete takes the
        // left half of the top strip, uninstall the right half, and the delete button is a 216
        // square at x = (1080 - 216) / 2 = 432.
        float iconHeight = getWidth() * 0.2f;

        deleteIcon.setBounds(0, (getHeight() - iconHeight), getWidth() / 2, iconHeight);
        uninstallIcon.setBounds(getWidth() / 2, (getHeight() - iconHeight), getWidth() / 2, iconHeight);

        deleteButton.setBounds((getWidth() - iconHeight) / 2, (getHeight() - iconHeight), iconHeight, iconHeight);
    }

    @Override
    protected void onWorkspaceLongPress(AppIcon icon, float downX, float downY) {
        // Listeners are registered before startDrag so this view gets the drag events. The icon
        // itself is the drag info and this view the source, and both gates open for the new drag.
        registerListeners();

        ((WorkspaceScreen) icon.getParent()).beginIconDrag(icon);
        dragController.startDrag(icon, this, icon.getInfo(), downX, downY);
        swapAllowed = true;
        mergeAllowed = true;
    }

    @Override
    public boolean acceptsDrop() {
        // All drops go to this view, but it only reports that it accepts them while persistChanges
        // is set.
        return persistChanges;
    }

    @Override
    public void onDragOver(Actor target, DropTarget.DragObject dragObject, boolean overTarget, boolean accepted) {
        // Runs only when the drop was not accepted elsewhere and this workspace started the drag.
        // In that case the icon returns to its recorded cell instead of being placed.
        if (accepted || dragObject.dragSource != this)
            return;

        // Pending page-switch and reorder tasks are cancelled so they cannot move the icon after
        // it has snapped back.
        if (screenSwitchTask.isScheduled()) {
            isSwitchingScreen = false;
            screenSwitchTask.cancel();
        }
        if (reorderTask.isScheduled())
            reorderTask.cancel();

        if (dragObject.dragInfo instanceof AppIcon) {
            targetScreen = (WorkspaceScreen) getPage(currentPage);
            if (targetScreen != null) {
                AppIcon draggedIcon = (AppIcon) dragObject.dragInfo;
                AppIcon dragView = dragObject.dragView;
                float y = dragObject.y - dragObject.yOffset;
                y = getHeight() - y - dragView.getHeight() / 2;

                dragPosition[0] = dragObject.x;
                dragPosition[1] = y;

                AppInfo info = draggedIcon.getInfo();

                targetCell[0] = info.cellX;
                targetCell[1] = info.cellY;

                targetScreen.placeIcon(draggedIcon); // make sure icon is in correct location before we start trying to animate it

                // isBack marks an icon whose page was changed by ScreenSwitchTask. restore()
                // brings back the location saved by info.backup() there, and the icon is put back
                // without animation.
                if (info.isBack) {
                    info.restore();

                    info.isBack = false;
                    if(persistChanges)
                        LauncherModel.saveOrUpdate(info);

                    ((WorkspaceScreen) draggedIcon.getParent()).placeIcon(draggedIcon);
                    ((WorkspaceScreen) draggedIcon.getParent()).revertReorder();

                    float[] xy = ((WorkspaceScreen) draggedIcon.getParent()).cellToPosition(info.cellX, info.cellY, info.spanX, info.spanY);
                    draggedIcon.setPosition(xy[0], xy[1]);
                    draggedIcon.setVisible(true);

                    resetDragState();
                    return;
                }

                // The icon starts at the drag view's position and slides to its cell in 0.2 s.
                draggedIcon.setPosition(dragObject.x - dragObject.xOffset, dragObject.y - dragObject.yOffset);
                float[] xy = targetScreen.cellToPosition(info.cellX, info.cellY, info.spanX, info.spanY);

                draggedIcon.setVisible(true);
                draggedIcon.addAction(Actions.moveTo(xy[0], xy[1], 0.2f));

                // save new location
                if(persistChanges)
                    LauncherModel.saveOrUpdate(info);
            }

            resetDragState();
        }
    }

    @Override
    public void onDrop(DragObject dragObject) {
        // Drops from other sources arrive after acceptDrop. If acceptDrop already swapped or
        // merged the item, only cleanup remains; otherwise placeDropped places it.
        if (dragObject.dragSource != this) {
            if (dropHandled) {
                // the drop was already handled in acceptDrop(), so just reset here
                resetDragState();
                dropHandled = false;
            } else {
                // placeDropped recomputes the drop position from dragObject itself.
                placeDropped(new int[]{(int) dragPosition[0], (int) dragPosition[1]}, dragObject.dragInfo, targetScreen, false, dragObject);
            }
        } else {

            if (screenSwitchTask.isScheduled()) {
                isSwitchingScreen = false;
                screenSwitchTask.cancel();
            }
            if (reorderTask.isScheduled())
                reorderTask.cancel();

            if (dragObject.dragInfo instanceof AppIcon) {
                targetScreen = (WorkspaceScreen) getPage(currentPage);
                if (targetScreen != null) {
                    AppIcon draggedIcon = (AppIcon) dragObject.dragInfo;
                    AppIcon dragView = dragObject.dragView;
                    float y = dragObject.y - dragObject.yOffset;
                    y = getHeight() - y - dragView.getHeight() / 2;

                    dragPosition[0] = dragObject.x;
                    dragPosition[1] = y;

                    AppInfo info = draggedIcon.getInfo();

                    // Swap is tried first, unless a page switch is running; merge is tried only if
                    // swap fails. Each returns true only after actually creating or filling a
                    // folder.
                    targetCell = findNearestCell((int) dragPosition[0], (int) dragPosition[1], info.spanX, info.spanY, targetScreen, targetCell);
                    float distanceFromCell = targetScreen.getDistanceFromCell(dragPosition[0], dragPosition[1], targetCell);
                    if ((!isSwitchingScreen && trySwapIcons(draggedIcon, AppInfo.CONTAINER_DESKTOP, targetScreen, targetCell, distanceFromCell, false, dragView, null)) || tryMergeIntoFolder(draggedIcon, targetScreen, targetCell, distanceFromCell, false)) {
                        return;
                    }

                    // Minimum spans start at the item's spans, and the branch below assigns the
                    // same values, so here they always equal the spans.
                    int minSpanX = info.spanX;
                    int minSpanY = info.spanY;
                    if (info.minSpanX > 0 && info.minSpanY > 0) {
                        minSpanX = info.spanX;
                        minSpanY = info.spanY;
                    }

                    int[] result = new int[2];
                    // Passing draggedIcon leaves the icon's own cells out of the occupancy check.
                    targetCell = targetScreen.findDropArea((int) dragPosition[0], (int) dragPosition[1], minSpanX, minSpanY, info.spanX, info.spanY, draggedIcon, targetCell, result, 1);
                    // findDropArea signals that nothing fits with a negative coordinate.
                    boolean foundCell = targetCell[0] >= 0 && targetCell[1] >= 0;
                    if (foundCell) {
                            // Committed and temporary coordinates are set together, so later reads
                            // of either agree.
                            info.cellX = info.tmpCellX = targetCell[0];
                            info.cellY = info.tmpCellY = targetCell[1];
                            info.isLockedToGrid = true;

                            // An icon that changed page during the drag is moved under the target
                            // page. The shared code below then shows it and animates it into
                            // place.
                            if(info.isBack) {
                                info.isBack = false;
                                info.screen = targetScreen.screenIndex;

                                draggedIcon.remove();
                                draggedIcon.setVisible(false);
                                targetScreen.addActor(draggedIcon);
                            }
                    }
                    else {
                        // No room was found, so the icon keeps its previous cell and goes back
                        // there.
                        targetCell[0] = info.cellX;
                        targetCell[1] = info.cellY;

                        targetScreen.placeIcon(draggedIcon); // make sure icon is in correct location before we start trying to animate it

                        if (info.isBack) {
                            info.restore();

                            info.isBack = false;
                            if(persistChanges)
                                LauncherModel.saveOrUpdate(info);

                            ((WorkspaceScreen) draggedIcon.getParent()).placeIcon(draggedIcon);
                            ((WorkspaceScreen) draggedIcon.getParent()).revertReorder();

                            float[] xy = ((WorkspaceScreen) draggedIcon.getParent()).cellToPosition(info.cellX, info.cellY, info.spanX, info.spanY);
                            draggedIcon.setPosition(xy[0], xy[1]);
                            draggedIcon.setVisible(true);

                            resetDragState();
                            return;
                        }
                    }

                    // Same ending as onDragOver: start at the drop point, slide to the cell in 0.2
                    // s, then persist.
                    draggedIcon.setPosition(dragObject.x - dragObject.xOffset, dragObject.y - dragObject.yOffset);
                    float[] xy = targetScreen.cellToPosition(info.cellX, info.cellY, info.spanX, info.spanY);

                    draggedIcon.setVisible(true);
                    draggedIcon.addAction(Actions.moveTo(xy[0], xy[1], 0.2f));
                    
                    // save new location
                    if(persistChanges)
                        LauncherModel.saveOrUpdate(info);
                }

                resetDragState();
            }
        }
    }

	/**
	 * Places an item dragged from another source, for example a FolderWidget. The item gets this
	 * page's index and the desktop container, and the source folder drops the item once it has
	 * landed.
	 */
	private void placeDropped(int[] touchXY, Object dragInfo, WorkspaceScreen target, boolean showGlobe, DragObject dragObject) {
		if (screenSwitchTask.isScheduled()) {
			isSwitchingScreen = false;
			screenSwitchTask.cancel();
		}
		if (reorderTask.isScheduled())
			reorderTask.cancel();

		if (dragObject.dragInfo instanceof AppIcon) {
			targetScreen = (WorkspaceScreen) getPage(currentPage);
			if (targetScreen != null) {
                AppIcon draggedIcon = (AppIcon) dragObject.dragInfo;
                AppIcon dragView = dragObject.dragView;
				float y = dragObject.y - dragObject.yOffset;
				y = getHeight() - y - dragView.getHeight() / 2;

                dragPosition[0] = dragObject.x;
                dragPosition[1] = y;

				AppInfo info = draggedIcon.getInfo();

				targetCell = findNearestCell((int) dragPosition[0], (int) dragPosition[1], info.spanX, info.spanY,
						targetScreen, targetCell);
				float distanceFromCell = targetScreen.getDistanceFromCell(dragPosition[0], dragPosition[1], targetCell);
				// Unlike onDrop, each successful swap or merge here also takes the item out of its
				// source folder.
				if ((!isSwitchingScreen && trySwapIcons(draggedIcon, AppInfo.CONTAINER_DESKTOP,
                        targetScreen, targetCell, distanceFromCell, false, dragView, null))) {
					if (dragObject.dragSource instanceof FolderWidget) {
						// The widget is detached from its parent, then the item is removed from
						// its contents.
						FolderWidget fw = (FolderWidget) dragObject.dragSource;
						fw.remove();
						fw.removeIcon(info);
					}
					return;
				}
				if (tryMergeIntoFolder(draggedIcon, targetScreen, targetCell, distanceFromCell, false)) {
                    if (dragObject.dragSource instanceof FolderWidget) {
                        FolderWidget fw = (FolderWidget) dragObject.dragSource;
                        fw.remove();
                        fw.removeIcon(info);
                    }
					return;
				}

                // As in onDrop, the minimum spans end up equal to the spans.
                int minSpanX = info.spanX;
                int minSpanY = info.spanY;
                if (info.minSpanX > 0 && info.minSpanY > 0) {
                    minSpanX = info.spanX;
                    minSpanY = info.spanY;
                }

                int[] result = new int[2];
                // The result of this search decides between a new cell and staying at the stored
                // cell.
                targetCell = targetScreen.findDropArea((int) dragPosition[0], (int) dragPosition[1], minSpanX, minSpanY, info.spanX, info.spanY, draggedIcon, targetCell, result, 1);
				boolean foundCell = targetCell[0] >= 0 && targetCell[1] >= 0;
				if (foundCell) {

						info.cellX = info.tmpCellX = targetCell[0];
						info.cellY = info.tmpCellY = targetCell[1];
						// Items from other sources take this screen and the desktop container whether or
						// not a free cell was found.
						info.screen = targetScreen.screenIndex;
						info.container = AppInfo.CONTAINER_DESKTOP;
						info.isLockedToGrid = true;

						if (info.isBack) {
							info.isBack = false;
							info.screen = targetScreen.screenIndex;
							draggedIcon.remove();
							draggedIcon.setVisible(false);

							targetScreen.addActor(draggedIcon);
						}
				} else {
					// Nothing fits, so the item keeps its stored cell values but still moves to
					// this page and container.
					targetCell[0] = info.cellX;
					targetCell[1] = info.cellY;

                    info.screen = targetScreen.screenIndex;
                    info.container = AppInfo.CONTAINER_DESKTOP;

					targetScreen.placeIcon(draggedIcon); // make sure icon is in
					// correct location before we
					// start trying to animate it

					if (info.isBack) {
						info.restore();

						info.isBack = false;
						if (persistChanges)
							LauncherModel.saveOrUpdate(info);

						((WorkspaceScreen) draggedIcon.getParent()).placeIcon(draggedIcon);
						((WorkspaceScreen) draggedIcon.getParent()).revertReorder();

						float[] xyT = ((WorkspaceScreen) draggedIcon.getParent()).cellToPosition(info.cellX, info.cellY,
								info.spanX, info.spanY);
						draggedIcon.setPosition(xyT[0], xyT[1]);
						draggedIcon.setVisible(true);

						resetDragState();
						return;
					}
				}

				// save new location
				if (persistChanges)
					LauncherModel.saveOrUpdate(info);


                // An item coming from a folder can have no parent yet, so it is added to this page
                // before it is moved and animated.
                if(draggedIcon.getParent() == null)
                    targetScreen.addActor(draggedIcon);

				draggedIcon.setPosition(dragObject.x - dragObject.xOffset, dragObject.y - dragObject.yOffset);
				float[] xy = targetScreen.cellToPosition(info.cellX, info.cellY, info.spanX, info.spanY);

				draggedIcon.setVisible(true);
				draggedIcon.addAction(Actions.moveTo(xy[0], xy[1], 0.2f));

				// Cleanup of the source folder runs after the item is placed on the page.
				if (dragObject.dragSource instanceof FolderWidget) {
					FolderWidget fw = (FolderWidget) dragObject.dragSource;
					fw.remove();
					fw.removeIcon(info);
				}
			}

			// Runs for every AppIcon drop, and also when no page is current.
			resetDragState();
		}
	}

    /**
     * A successful swap here builds a folder. Two single-cell icons on one cell become a new
     * folder at that cell holding both items. It returns false when the drop is too far from the
     * cell, when either icon is a folder, when the cell is empty or is the icon's own cell on the
     * same page, when the gate is closed, or when either icon spans more than one cell.
     */
    boolean trySwapIcons(AppIcon icon, int container, WorkspaceScreen targetScreen, int[] targetCell, float distanceFromCell, boolean noPlanYet, AppIcon dragView, Runnable swapComplete) {
        if (distanceFromCell > maxDropDistance)
            return false;

        // folders cannot be swapped
        if (icon instanceof ScreenPage)
            return false;

        AppIcon occupantIcon = targetScreen.getIconAt(targetCell[0], targetCell[1]);

        if (occupantIcon instanceof ScreenPage)
            return false;

        AppInfo info = icon.getInfo();
        boolean samePosition = false;

        if (info != null) {
            WorkspaceScreen currentScreen = (WorkspaceScreen) icon.getParent();
            samePosition = (info.cellX == targetCell[0] && info.cellY == targetCell[1] && currentScreen == targetScreen);
        }

        // An empty cell or the icon's own cell is not a swap; these cases leave the gate open.
        if (occupantIcon == null || samePosition) {
            return false;
        }

        if(!swapAllowed)
            return false;

        // The gate closes before the span check, so a failed multi-cell attempt still blocks
        // further swaps in this drag.
        swapAllowed = false;

        // swap the icons
        int targetScreenIndex = targetCell == null ? info.screen : targetScreen.screenIndex;
        boolean draggedIconIsSingleCell = icon.getInfo().spanX == 1 && icon.getInfo().spanY == 1;
        boolean occIconIsSingleCell = occupantIcon.getInfo().spanX == 1 && occupantIcon.getInfo().spanY == 1;
        if (draggedIconIsSingleCell && occIconIsSingleCell) {
            AppInfo draggedIconInfo = icon.getInfo();
            AppInfo occupantIconInfo = occupantIcon.getInfo();

            // first remove both
            occupantIcon.remove();
            icon.remove();

            // Every call in this class passes AppInfo.CONTAINER_DESKTOP as the container.
            ScreenPage folder = targetScreen.createFolder(container, targetScreenIndex, targetCell[0], targetCell[1]);

            // update info locations to folder
            occupantIconInfo.cellX = -1;
            occupantIconInfo.cellY = -1;
            draggedIconInfo.cellX = -1;
            draggedIconInfo.cellY = -1;

            folder.addItem(occupantIconInfo);
            folder.addItem(draggedIconInfo);

            resetDragState();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Adds a dragged non-folder icon to a folder on the target cell, if the folder accepts it. The
     * gate closes once the distance and folder checks pass, before the occupant is looked at, so
     * one failed attempt blocks merging until the gates reopen.
     */
    boolean tryMergeIntoFolder(AppIcon icon, WorkspaceScreen targetScreen, int[] targetCell, float distanceFromCell, boolean noPlanYet) {
        if (distanceFromCell > maxDropDistance)
            return false;

        // folders cannot be merged into other folders for now
        if (icon instanceof ScreenPage)
            return false;

        AppInfo info = icon.getInfo();
        AppIcon occupantIcon = targetScreen.getIconAt(targetCell[0], targetCell[1]);

        if(!mergeAllowed)
            return false;

        mergeAllowed = false;

        if (occupantIcon instanceof ScreenPage) {
            ScreenPage folder = (ScreenPage) occupantIcon;
            if (folder.canAccept(info)) {
                // we successfully added to the folder, remove this icon
                icon.remove();

                // update the positions of the info object
                info.cellX = -1;
                info.cellY = -1;

                // The item is added only after its cell values are set to -1 and the icon is
                // removed from the page.
                folder.addItem(info);

                resetDragState();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the inherited dragOverlay if there is one. Clearing the candidate lists also cancels
     * pending swap or merge tasks and turns off their highlights.
     */
    public void resetDragState() {
        if(dragOverlay != null) {
            dragOverlay.remove();
            dragOverlay.clear();
            dragOverlay = null;
        }

        clearSwapCandidates();
        clearMergeCandidates();
    }

    /**
     * Reopens both one-shot gates so that the next attempt can swap or merge again.
     */
    public void resetDropFlags() {
        swapAllowed = true;
        mergeAllowed = true;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {}

    @Override
    public void onDragMove(DragObject dragObject) {
        // Any move cancels a pending page switch, so the pointer must rest near an edge for the
        // whole screenSwitchDelay to switch pages.
        if (screenSwitchTask.isScheduled()) {
            screenSwitchTask.cancel();
            isSwitchingScreen = false;
        }
        if (isSwitchingScreen || dragObject == null)
            return;

        if (dragObject.dragInfo instanceof AppIcon) {
            WorkspaceScreen curScreen = (WorkspaceScreen) getPage(currentPage);

            // When the current page changed during the drag, the old and new pages are told and
            // the cell tracking is reset.
            if (curScreen != targetScreen) {
                setTargetScreen(curScreen);
                onScreenEntered(curScreen);
            }
            if (targetScreen != null) {
                AppIcon draggedIcon = (AppIcon) dragObject.dragInfo;
                AppIcon dragView = dragObject.dragView;
                float y = dragObject.y - dragObject.yOffset;
                y = getHeight() - y - dragView.getHeight() / 2;

                dragPosition[0] = dragObject.x;
                dragPosition[1] = y;

                AppInfo info = draggedIcon.getInfo();

                targetCell = findNearestCell((int) dragPosition[0], (int) dragPosition[1], info.spanX, info.spanY, targetScreen, targetCell);
                // A new hover cell resets dragState to 0 and clears the pending highlights, so
                // updateDropTarget re-evaluates the new cell.
                setHoverCell(targetCell[0], targetCell[1]);
                float distanceFromCell = targetScreen.getDistanceFromCell(dragPosition[0], dragPosition[1], targetCell);
                AppIcon occIcon = targetScreen.getIconAt(targetCell[0], targetCell[1]);
                updateDropTarget(info, targetScreen, targetCell, distanceFromCell, occIcon, draggedIcon);

                int minSpanX = info.spanX;
                int minSpanY = info.spanY;
                if (info.minSpanX > 0 && info.minSpanY > 0) {
                    minSpanX = info.spanX;
                    minSpanY = info.spanY;
                }

                // A reorder is only scheduled when the icon fits, nothing is pending or the last
                // reorder succeeded (state 0 or 3), no reorder is queued, and the cell differs
                // from the last reordered cell.
                boolean foundCell = targetScreen.canFitAt((int) dragPosition[0], (int) dragPosition[1], info.spanX, info.spanY, draggedIcon, targetCell);
                if (foundCell && (dragState == 0 || dragState == 3)) {
                    boolean resort = !reorderTask.isScheduled() && (lastCellX != targetCell[0] || lastCellY != targetCell[1]);
                    if(resort) {
                        reorderTask.setParams(dragPosition, minSpanX, minSpanY, info.spanX, info.spanY, dragView, draggedIcon);
                        Timer.schedule(reorderTask, reorderDelay);
                    }
                }

                // findAdjacentScreen returns -100 when no edge was crossed.
                int nearestDropPage = this.findAdjacentScreen(targetScreen, dragPosition);
                // A page switch is scheduled only when no swap, merge, reorder or switch is
                // pending and the neighbour is not the home page.
                if(!isSwitchingScreen && (dragState == 0 || dragState == 3) && !reorderTask.isScheduled() && nearestDropPage != -100 && !screenSwitchTask.isScheduled() && !swapTask.isScheduled() && !mergeTask.isScheduled() && getPage(nearestDropPage) != homeScreen) {
                    screenSwitchTask.setParams(info, nearestDropPage);
                    Timer.schedule(screenSwitchTask, screenSwitchDelay);
                }
                // While a swap or merge is armed, or when nothing fits, the neighbours are put
                // back so the occupant stays at the cell being targeted.
                if ((dragState == 1 || dragState == 2 || !foundCell) && targetScreen != null)
                    targetScreen.revertReorder();
            }
        }
    }

    /**
     * Chooses which delayed highlight to arm, and swap takes priority over merge. Example: in
     * state 0, hovering a single-cell occupant within range arms swapTask, sets state 1, and 0.25
     * s later the occupant shows its globe. Leaving an eligible cell drops back to state 0.
     */
    private void updateDropTarget(AppInfo inInfo, WorkspaceScreen inScreen, int[] inCoord, float inDistance, AppIcon occIcon, AppIcon draggedIcon) {
        boolean canSwap = canSwapAt(inInfo, inScreen, inCoord, inDistance, false, draggedIcon);
        if (dragState == 0 && canSwap && !swapTask.isScheduled()) {
            AppIcon curSwap = inScreen.getIconAt(inCoord[0], inCoord[1]);
            swapCandidates.add(curSwap);
            swapTask.setIcon(curSwap);
            Timer.schedule(swapTask, screenSwitchDelay);
            // Setting state 1 clears merge candidates and cancels any queued reorder, but keeps
            // the swap candidate just added.
            setDragState(1);
        } else {
            boolean canMerge = canMergeAt(inInfo, inScreen, inCoord, inDistance, draggedIcon);
            if (canMerge && dragState == 0 && !mergeTask.isScheduled()) {
                AppIcon curMerge = inScreen.getIconAt(inCoord[0], inCoord[1]);
                mergeCandidates.add(curMerge);
                mergeTask.setIcon(curMerge);
                Timer.schedule(mergeTask, screenSwitchDelay);
                setDragState(2);
            } else {
                // Once the armed action no longer applies, state 0 clears its candidate and
                // cancels its task.
                if ((dragState == 2 && !canMerge)) {
                    setDragState(0);
                }

                if ((dragState == 1 && !canSwap)) {
                    setDragState(0);
                }
            }
        }
    }

    /**
     * Checks whether a swap is possible without performing it. It also refreshes maxDropDistance,
     * for example a cell size of 100 gives 55. With alreadyGotASwap false, as in its only caller
     * here, the swapAllowed gate is not consulted.
     */
    boolean canSwapAt(AppInfo inInfo, WorkspaceScreen inScreen, int[] inCoord, float inDistance, boolean alreadyGotASwap, AppIcon draggedIcon) {
        maxDropDistance = inScreen.getCellSize() * .55f;
        if (inDistance > maxDropDistance)
            return false;

        // folders cannot be swapped
        if (draggedIcon instanceof ScreenPage)
            return false;

        AppIcon curOcc = inScreen.getIconAt(inCoord[0], inCoord[1]);

        if (curOcc != null) {
            AppInfo occInfo = curOcc.getInfo();
            // An occupant whose temporary cell differs from its real one has been moved aside by a
            // reorder, so it is not a swap partner.
            if (occInfo.useTmpCoords && (occInfo.tmpCellX != occInfo.cellX || occInfo.tmpCellY != occInfo.cellY)) {
                return false;
            }
        }

        // The dragged icon found at its own cell does not count as an occupant.
        boolean occupantIsDragged = curOcc != null && (draggedIcon != null ? curOcc == draggedIcon : false);
        if (curOcc != null && !occupantIsDragged && (!alreadyGotASwap || swapAllowed)) {
            boolean occIsSingle = (curOcc.getInfo().spanX == 1 && curOcc.getInfo().spanY == 1);
            boolean draggedIsSingle = (inInfo.spanX == 1 && inInfo.spanY == 1);
            return occIsSingle && draggedIsSingle;
        } else {
            return false;
        }
    }

    /**
     * Checks whether a merge is possible without performing it, using the maxDropDistance last set
     * by canSwapAt.
     */
    boolean canMergeAt(AppInfo inInfo, WorkspaceScreen inScreen, int[] inCoord, float inDistance, AppIcon draggedIcon) {
        if (inDistance > maxDropDistance)
            return false;

        // folders cannot be merged
        if (draggedIcon instanceof ScreenPage)
            return false;

        AppIcon curOcc = inScreen.getIconAt(inCoord[0], inCoord[1]);

        if (curOcc != null) {
            AppInfo occInfo = curOcc.getInfo();
            if (occInfo.useTmpCoords && (occInfo.tmpCellX != occInfo.cellX || occInfo.tmpCellY != occInfo.cellY)) {
                return false;
            }
        }

        // can only merge a non-folder into a folder
        if (curOcc != null && (curOcc.getInfo().type == AppInfo.ICON_FOLD_TYPE)) {
            ScreenPage folder = (ScreenPage) curOcc;
            return folder.canAccept(inInfo);
        }
        return false;
    }

    /**
     * Returns the neighbour page when the drag x passes the left or right edge band, or -100 when
     * there is none. The band is 8% of the screen width outside overview (1080 gives 86.4) and 0
     * in overview. Example: on page 2 of 5 with x = 50 below a left bound of 86.4, it returns 1.
     */
    private int findAdjacentScreen(WorkspaceScreen targetScreen, float[] pos) {
        final int pageCount = getPageCount();

        float edgeInset;
        if(passThrough) {
            edgeInset = 0;
        }
        else {
            edgeInset = Gdx.graphics.getWidth() * .1f * .80f;
        }

        // Both bounds are converted to parent coordinates before being compared with the drag x.
        tmpPoint.set(getX() + edgeInset, getY());
        tmpPoint = localToParentCoordinates(tmpPoint);
        float leftEdgeBounds = tmpPoint.x;

        tmpPoint.set(getX() + getWidth() - edgeInset, getY());
        tmpPoint = localToParentCoordinates(tmpPoint);
        float rightEdgeBounds = tmpPoint.x;

        int nearestDropPage = -100;
        if (pageCount <= 1)
            nearestDropPage = -100;
        else if ((currentPage == 0 && pos[0] < leftEdgeBounds) || (currentPage == pageCount - 1 && pos[0] > rightEdgeBounds)) {
            nearestDropPage = -100;
        } else {
            if (pos[0] < leftEdgeBounds) {
                nearestDropPage = MathUtils.clamp(currentPage - 1, 0, pageCount - 1);
                if (nearestDropPage != currentPage) {
                    return nearestDropPage;
                }
            } else if (pos[0] > rightEdgeBounds) {
                nearestDropPage = MathUtils.clamp(currentPage + 1, 0, pageCount - 1);
                if (nearestDropPage != currentPage) {
                    return nearestDropPage;
                }
            }
            nearestDropPage = -100;

        }
        return nearestDropPage;
    }

    /**
     * Thin wrapper that asks the given page for the cell nearest the point, for the given span,
     * writing into targetCell.
     */
    private int[] findNearestCell(int x, int y, int spanX, int spanY, WorkspaceScreen target, int[] targetCell) {
        return target.findNearestCell(x, y, spanX, spanY, targetCell);
    }

    void onScreenEntered(WorkspaceScreen screen) {

    }

    /**
     * Changing the target page cancels any queued reorder and clears the last and hovered cells.
     * Through setHoverCell this also returns dragState to 0.
     */
    void setTargetScreen(WorkspaceScreen newTarget) {
        if (targetScreen != null) {
            this.targetScreen.onDragLeave();
        }

        this.targetScreen = newTarget;
        if (targetScreen != null)
            this.targetScreen.onDragEnter();

        resetLastCell(true);
        setHoverCell(-1, -1);
    }

    void setHoverCell(int x, int y) {
        if (x != lastHoverX || y != lastHoverY) {
            lastHoverX = x;
            lastHoverY = y;
            setDragState(0);
        }
    }

    /**
     * Per-state cleanup runs only on a real change. State 0 clears both candidate lists but leaves
     * a queued reorder alone. States 1 and 2 cancel the reorder and clear the other list. State 3
     * keeps the last cell, so the same cell is not reordered again.
     */
    void setDragState(int state) {
        // only do this if the state changes
        if (state != dragState) {
            // clear data here, mostly
            if (state == 0) {
                resetLastCell(false);
                clearSwapCandidates();
                clearMergeCandidates();
            } else if (state == 2) {
                resetLastCell(true);
                clearSwapCandidates();
            } else if (state == 1) {
                clearMergeCandidates();
                resetLastCell(true);
            } else if (state == 3) {
                clearMergeCandidates();
                clearSwapCandidates();
            }
            dragState = state;
        }
    }

    /**
     * Cancelling swapTask also removes its icon from the list. The loop then turns off any
     * highlight left from a task that already ran.
     */
    private void clearSwapCandidates() {
        if (swapTask.isScheduled())
            swapTask.cancel();

        if (swapCandidates != null && swapCandidates.size() > 0) {
            for (AppIcon i : swapCandidates) {
                i.showGlobe = false;
            }
            swapCandidates.clear();
        }
    }

    private void clearMergeCandidates() {
        if (mergeTask.isScheduled())
            mergeTask.cancel();

        if (mergeCandidates != null && mergeCandidates.size() > 0) {
            for (AppIcon i : mergeCandidates)
                i.showGlobe = false;

            mergeCandidates.clear();
        }
    }

    /**
     * Resetting the last cell to -1 lets the next fitting cell schedule a reorder again.
     */
    private void resetLastCell(boolean cancelReorder) {
        if (cancelReorder)
            reorderTask.cancel();

        lastCellX = -1;
        lastCellY = -1;
    }

    @Override
    public void onDragEnd(DragObject dragObject) {
        // Clearing the target page sends onDragLeave to the page that was under the drag.
        setTargetScreen(null);
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {

        // A drag started here is always accepted. For other sources this returns false when there
        // is no current page or nothing fits, and a swap or merge may already happen here, marked
        // by dropHandled.
        WorkspaceScreen curScreen = (WorkspaceScreen) getPage(currentPage);

        if (dragObject.dragSource != this) {
            if(curScreen == null)
                return false;

            targetScreen = curScreen;

            // Items from other sources are treated as AppIcon here, like dragInfo in onDrop.
            AppIcon draggedIcon = (AppIcon) dragObject.dragInfo;
            AppIcon dragView = dragObject.dragView;
            float y = dragObject.y - dragObject.yOffset;
            y = getHeight() - y - dragView.getHeight() / 2;

            dragPosition[0] = dragObject.x;
            dragPosition[1] = y;

            AppInfo info = draggedIcon.getInfo();

            int minSpanX = info.spanX;
            int minSpanY = info.spanY;
            if (info.minSpanX > 0 && info.minSpanY > 0) {
                minSpanX = info.spanX;
                minSpanY = info.spanY;
            }

            targetCell = findNearestCell((int) dragPosition[0], (int) dragPosition[1], minSpanX, minSpanY, curScreen, targetCell);
            float distanceFromCell = curScreen.getDistanceFromCell(dragPosition[0], dragPosition[1], targetCell);
            if ((!isSwitchingScreen && trySwapIcons(draggedIcon, AppInfo.CONTAINER_DESKTOP, targetScreen, targetCell, distanceFromCell, false, dragView, null))) {
                dropHandled = true;
                if (dragObject.dragSource instanceof FolderWidget) {
                    FolderWidget fw = (FolderWidget) dragObject.dragSource;
                    fw.remove();
                    fw.removeIcon(info);
                }
                return true;
            }
            if (tryMergeIntoFolder(draggedIcon, targetScreen, targetCell, distanceFromCell, false)) {
                dropHandled = true;
                if (dragObject.dragSource instanceof FolderWidget) {
                    FolderWidget fw = (FolderWidget) dragObject.dragSource;
                    fw.remove();
                    fw.removeIcon(info);
                }
                return true;
            }

            int[] result = new int[2];
            // Passing null leaves no icon out of the occupancy check, since the item is not yet on
            // this page.
            targetCell = curScreen.findDropArea((int) dragPosition[0], (int) dragPosition[1], minSpanX, minSpanY, info.spanX, info.spanY, null, targetCell, result, 3);
            boolean foundCell = targetCell[0] >= 0 && targetCell[1] >= 0;
            if (!foundCell)
                return false;
        }
        return true;
    }

    @Override
    public void fillDropBounds(Rectangle rectOut) {
        // The whole view, in its own coordinates, counts as the drop area.
        rectOut.set(0, 0, getWidth(), getHeight());
    }

    public WorkspaceScreen getCurrentScreen() {
        return (WorkspaceScreen) getPage(currentPage);
    }

    /**
     * Appends the home page once, after refreshing the delete button for the current page. Its
     * screenIndex is the page count before adding, which is the index it receives; 3 pages gives
     * index 3.
     */
    public void addHomeScreen() {
        notifyPageChanged(currentPage);

        if(homeScreen == null) {
            homeScreen = Launcher.getInstance().getDesktop().createScreen();
            homeScreen.isHomeScreen = true;
            homeScreen.screenIndex = getPageCount();
            addPage(homeScreen);
        }
    }

    /**
     * Removes the page, clears its children and drops the reference, so addHomeScreen can create a
     * new one.
     */
    public void removeHomeScreen() {
        if(homeScreen != null) {
            removePage(homeScreen);
            homeScreen.clear();
            homeScreen = null;
        }
    }

    /**
     * Overview mode is static, like passThrough, which it sets too.
     */
    public static boolean overviewMode = false;

    /**
     * Sets the static flag and the inherited passThrough together.
     */
    public void setOverviewMode(boolean overview) {
        overviewMode = overview;
        setPassThrough(overview);
    }

    /**
     * On entering overview the extra page and the delete button appear, and on leaving they go
     * away.
     */
    public void onEnterOverview() {
        addHomeScreen();
        showDeleteButton();
    }

    public void onExitOverview() {
        removeHomeScreen();
        hideDeleteButton();
    }

    /**
     * The page count has changed, so the pager and the page textures follow it.
     */
    public void afterEnterOverview() {
        resetPages();
    }

    public void afterExitOverview() {
        resetPages();
    }

    /**
     * Clears the app-wide animating flag when the scale animation finishes.
     */
    public void onScaleFinished() {
        LauncherGdxApp.animating = false;
    }

    public void setCurrentScreen(int page) {
        scrollTo(page);
    }

    /**
     * Closes the open folder while its icon is still dragged: the overlay leaves the stage without
     * losing the touch that drives the drag, and the desktop takes the drop from here on.
     */
    public void closeFolder() {
        ItemTransition root = Launcher.getInstance().getDesktop().getItemTransition();
        for (Actor actor : root.getChildren()) {
            if (actor instanceof FolderWidget) {
                root.removeActor(actor, false);
                break;
            }
        }
        // The previous drag's end unregistered the drop targets, so the desktop registers again to
        // take this drop.
        registerListeners();
    }

    private void deleteCurrentScreen() {
        WorkspaceScreen currentScreen = (WorkspaceScreen) getPage(currentPage);

        // The delete button is hidden on page 0, so the decrement does not go below 0 when this is
        // triggered by that button. The page is removed after the index and the view move back.
        currentPage--;
        scrollTo(currentPage);
        notifyPageChanged(currentPage);
        // The page is detached and its children cleared; invalidate then makes the pager lay out
        // again.
        currentScreen.remove();
        currentScreen.clear();
        invalidate();
    }

    @Override
    protected void onEmptyTap() {
        // Tapping the home page in overview inserts a new page just before it. Example: with pages
        // 0 to 3 and the home page at 3, the new page gets index 3 and the home page 4.
        WorkspaceScreen currentScreen = (WorkspaceScreen)getPage(currentPage);
        if(homeScreen != null && currentScreen == homeScreen) {
            WorkspaceScreen newScreen = Launcher.getInstance().getDesktop().createScreen();
            addPageAt(getPageCount() - 1, newScreen);

            homeScreen.screenIndex = getPageCount() - 1;
            newScreen.screenIndex = getPageCount() - 2;
            // Refreshes the delete button for the new page's index; the current page itself is not
            // changed.
            notifyPageChanged(getPageCount() - 2);
        }
    }

    /**
     * ScreenTasks
     */
    public class ReorderTask extends Timer.Task {
        float[] position;
        int spanX;
        int spanY;
        int cellSpanX;
        int cellSpanY;
        AppIcon dragView;
        AppIcon draggedIcon;

        @Override
        public void run() {

            int[] result = new int[2];
            targetCell = findNearestCell((int) dragPosition[0], (int) dragPosition[1], cellSpanX, cellSpanY, targetScreen, targetCell);

            // The cell is recorded before the search, so onDragMove does not schedule another
            // reorder for it.
            lastCellX = targetCell[0];
            lastCellY = targetCell[1];

            // find a cell but exclude the icon being dragged from consideration
            // because we don't want it to count as an occupied cell in the search
            targetCell = targetScreen.findDropArea((int) dragPosition[0], (int) dragPosition[1], spanX, spanY, cellSpanX, cellSpanY, draggedIcon, targetCell, result, 0);

            // Success sets state 3, which still allows later reorders and page switches; failure
            // puts the neighbours back.
            if (targetCell[0] >= 0 && targetCell[1] >= 0) {
                setDragState(3);
            } else {
                targetScreen.revertReorder();
            }
        }

        /**
         * minX and minY are the minimum spans, and cellSpanX and cellSpanY the item's own spans.
         */
        public void setParams(float[] pos, int minX, int minY, int cellSpanX, int cellSpanY, AppIcon dragView, AppIcon icon) {
            position = pos;
            spanX = minX;
            spanY = minY;
            this.cellSpanX = cellSpanX;
            this.cellSpanY = cellSpanY;
            draggedIcon = icon;
            this.dragView = dragView;
        }
    }

    public class SwapTask extends Timer.Task {
        AppIcon icon;

        /**
         * Once the delay passes, the swap takes over from any queued reorder and highlights the
         * occupant.
         */
        @Override
        public void run() {
            if (reorderTask.isScheduled())
                reorderTask.cancel();
            if (icon != null)
                icon.showGlobe = true;
        }

        /**
         * Besides cancelling the timer, this turns off the highlight and forgets the icon, so a
         * later cancel does nothing to it.
         */
        @Override
        public synchronized void cancel() {
            super.cancel();
            if (icon != null) {
                icon.showGlobe = false;
                if (swapCandidates.contains(icon))
                    swapCandidates.remove(icon);
                icon = null;
            }
        }

        public void setIcon(AppIcon icon) {
            this.icon = icon;
        }
    }

    public class MergeTask extends Timer.Task {
        AppIcon icon;

        /**
         * Same behaviour as SwapTask, for the folder that a merge would fill.
         */
        @Override
        public void run() {
            if (reorderTask.isScheduled())
                reorderTask.cancel();
            if (icon != null)
                icon.showGlobe = true;
        }

        /**
         * Clears the highlight and the candidate entry along with the timer.
         */
        @Override
        public synchronized void cancel() {
            super.cancel();
            if (icon != null) {
                icon.showGlobe = false;
                if (mergeCandidates.contains(icon))
                    mergeCandidates.remove(icon);
                icon = null;
            }
        }

        public void setIcon(AppIcon icon) {
            this.icon = icon;
        }
    }

    public class ScreenSwitchTask extends Timer.Task {
        AppInfo info;
        int screenIndex;

        /**
         * Moves the dragged item's page to the neighbour and scrolls there. While isBack is false,
         * the hovered cell is first written as the item's cell, and then backup() saves the
         * location. isSwitchingScreen blocks moves and swaps until the follow-up task clears it
         * screenSwitchDelay later.
         */
        @Override
        public void run() {
            isSwitchingScreen = true;

            if(!info.isBack) {
                info.cellX = info.tmpCellX = targetCell[0];
                info.cellY = info.tmpCellY = targetCell[1];
            }
            info.backup();
            info.screen = screenIndex;
            scrollToPage(screenIndex);
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    isSwitchingScreen = false;
                }
            }, screenSwitchDelay);
        }

        /**
         * Takes the dragged item's info and the page index that run() switches to.
         */
        public void setParams(AppInfo inInfo, int inScreenIndex) {
            info = inInfo;
            screenIndex = inScreenIndex;
        }
    }
}
