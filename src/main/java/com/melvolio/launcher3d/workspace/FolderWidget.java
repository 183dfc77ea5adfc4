/*
 * Shows an opened folder full screen: a PagedScrollView over a CellLayout of AppIcons, a back
 * image below it and a debug text view. A single gesture listener routes touches: a tap launches
 * the icon under the finger, a pan either scrolls or feeds the DragController, and a long press on
 * an icon starts a drag with this widget as both source and drop target. During a drag, onDragMove
 * scrolls near the folder edges, closes the folder over the back image's band, or schedules
 * ReorderTask to shift icons toward the hovered cell. Icon order comes from getOrderedIcons, a
 * row-major cache rebuilt only when iconsChanged is set.
 */
package com.melvolio.launcher3d.workspace;

import android.widget.Toast;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LauncherModel;
import com.melvolio.launcher3d.LayoutConfig;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.drag.DragController;
import com.melvolio.launcher3d.drag.DragSource;
import com.melvolio.launcher3d.drag.DropTarget;
import com.melvolio.launcher3d.drag.DropTarget.DragObject;
import com.melvolio.launcher3d.utils.DrawableCache;

public class FolderWidget extends WidgetGroup implements DragSource, DropTarget, Callback {
    /**
     * Static scratch vectors shared by every instance; each use sets them right before reading
     * them, so no value carries over between events.
     */
    static final Vector2 tmpStageCoords = new Vector2();
    static final Vector2 tmpLocalCoords = new Vector2();
    static Vector2 tmpVector = new Vector2();
    protected AppIcon previewIcon;

    @Override
    public void onEvent(AppIcon appIcon) {
        // The preview icon becomes a child here and is removed again in resetFolder.
        previewIcon = appIcon;
        addActor(appIcon);
    }

    // 1 means the user is panning
    protected int gestureState = 0;

    /**
     * The cell the dragged icon left. moveToward updates it as icons shift, so it always names the
     * current gap, and onDrop puts the icon back there.
     */
    private int[] originalCell = new int[2];
    private AppIcon draggedIcon;
    private AppInfo draggedInfo;
    private boolean isDragging=false;
    private boolean pendingDrop=false;
    private int maxColumns=3;
    private int reorderDelay=1*1000;
    /**
     * Row-major icon order, rebuilt by getOrderedIcons only while iconsChanged is true.
     */
    private SnapshotArray<Actor> cachedIcons=new SnapshotArray<>();
    boolean iconsChanged = false;
    /**
     * The previous and current hovered cells. A change between them restarts the reorder timer.
     */
    private int[] lastHoverCell=new int[2];
    private int[] hoverCell = new int[2];
    private int STATE_IDLE = 0;
    private int STATE_HOVER = 1;
    private int hoverState = STATE_IDLE;
    final float[] scratchCoords=new float[2];
    /**
     * Seconds the drag must rest on one cell before ReorderTask runs.
     */
    float hoverDelay = 0.25f;
    private final ReorderTask reorderTask = new ReorderTask();
   
    
    Image backImage = new Image(DrawableCache.getInstance().loadDrawable("widget_folder_back.png"));
    ScreenPage folderIcon;
    DragController dragController;
    ActorGestureListener gestureDetector;
    GLWidgetTextview titleView;
    CellLayout iconGrid;
    PagedScrollView scrollView;

    public FolderWidget(final ScreenPage folderIcon){
        this.folderIcon = folderIcon;
        dragController = Launcher.getInstance().getDesktop().getDragController();
        gestureDetector = new ActorGestureListener() {
            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                titleView.setText("[touchDown]\nx="+x+"\ny="+y);
                // The touch is forwarded to the scroll view, and gestureState is reset so each new
                // touch starts as a non-pan.
                scrollView.touchDown(event, x, y, pointer, button);
                gestureState = 0;
            }

            @Override
            public void tap(InputEvent event, float x, float y, int count, int button) {
                if(gestureState != 1) {
                    titleView.setText("[tap]\nx=" + x + "\ny=" + y);
                    // Stage coordinates are converted to the scroll view's local space before hit
                    // testing; only a hit on an AppIcon launches anything.
                    scrollView.stageToLocalCoordinates(tmpStageCoords.set(x, y));
                    float _x = tmpStageCoords.x, _y = tmpStageCoords.y;
                    Actor a = scrollView.hit(_x, _y, true);
                    if (a != null && a instanceof AppIcon) {
                        final AppIcon icon = (AppIcon) a;
                        icon.launchApp();
                    }
                }
            }

            @Override
            public boolean longPress(Actor actor, final float x, float y) {
                // Both branches inside the if set false, so this returns true only when a pan is
                // already under way.
                boolean longpressDrag = true;
                if(gestureState != 1){
                    scrollView.stageToLocalCoordinates(tmpStageCoords.set(x, y));
                    float _x = tmpStageCoords.x, _y = tmpStageCoords.y;
                    Actor a = scrollView.hit(_x, _y, true);
                    if(a != null && a instanceof AppIcon){
                        startDrag(a, x, y);
                        longpressDrag = false;
                    }else {
                        titleView.setText("[longPress]\nx=" + _x + "\ny=" + _y+"\nscrollY="+scrollView.getScrollPosition());
                        longpressDrag = false;
                    }
                }
                return longpressDrag;
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                titleView.setText("[fling]\nx=" + velocityX + "\ny=" + velocityY);
                // A fling scrolls only after a pan has begun and while no drag is active.
                if(!dragController.isDragging() && gestureState == 1) {
                    scrollView.fling(event, velocityX, velocityY, button);
                }
            }

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                titleView.setText("[pan]\nx=" + x + "\ny=" + y);
                if(dragController.isDragging()){
                    // deltaX is negated before being handed to the drag controller.
                    dragController.onPan(event, x, y, -deltaX, deltaY);
                }else {
                    // The first pan marks the gesture as panning, which blocks tap and longPress
                    // until the next touchDown.
                    if(gestureState != 1)
                        gestureState = 1;
                    if(gestureState == 1)
                        scrollView.pan(event, x, y, deltaX, deltaY);
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                titleView.setText("[touchUp]\nx="+x+"\ny="+y);
                if(dragController.isDragging()){
                    gestureState = 0;
                    // gestureState is reset before the drag controller handles the release.
                    dragController.onTouchUp(event, x, y, pointer, button);
                }else{
                    scrollView.touchUp(event, x, y, pointer, button);
                }
            }

            @Override
            public boolean handle(Event e) {
                return super.handle(e);
            }
        };
        addListener(gestureDetector);

        titleView = new GLWidgetTextview();
        titleView.setBounds(0, 0, 500, 200);
        titleView.setText("debug");
        addActor(titleView);

        iconGrid = new CellLayout();
        scrollView = new PagedScrollView(true, iconGrid);
        scrollView.setTransform(true);
        scrollView.setScrollingAxes(true, false);
        scrollView.setPassThrough(true);
        addActor(scrollView);

        // Example: on a 1080x1920 screen the scroll view is 842.4x1305.6 at x = 118.8, y = 307.2.
        setBounds(0, 0, LayoutConfig.screenWidth, LayoutConfig.screenHeight);
        final float width = LayoutConfig.screenWidth * .78f, height = LayoutConfig.screenHeight * .68f;
        scrollView.setBounds((LayoutConfig.screenWidth-width)/2, (LayoutConfig.screenHeight-height)/2, width, height);
        iconGrid.setBounds(0, 0, width, height);
        // The grid starts as one row of hotseatCount columns; growPages adds rows as icons are
        // added.
        iconGrid.setGridSize(LayoutConfig.hotseatCount, 1);////默认只会搞1行

        float scrollBottom = (LayoutConfig.screenHeight-height)/2;
        // The back image is a square of portraitContentWidth, centred horizontally, with its top
        // edge landscapeCellHeight/3 below the scroll view's bottom.
        backImage.setBounds((LayoutConfig.screenWidth-LayoutConfig.portraitContentWidth)/2, scrollBottom-LayoutConfig.landscapeCellHeight/3-LayoutConfig.portraitContentWidth,
                LayoutConfig.portraitContentWidth, LayoutConfig.portraitContentWidth);
        addActor(backImage);
    }

    public void registerDragListeners(){
        // Called at each startDrag. dismissDrag takes both off again.
        dragController.addListener(this);
        dragController.addDropTarget(this);
    }

    public void dismissDrag(){
        dragController.removeListener(this);
        dragController.removeDropTarget(this);
    }

    @Override
    public void layout() {
        super.layout();
    }

    public int getChildCount() {
        return iconGrid.getChildren().size;
    }
    
    /**
     * If no cell is free, the grid grows to hold one more icon and the search runs again.
     * placeIcon then re-checks the cell and searches again if it is taken or out of range.
     */
    public void addIcon(AppInfo info){
        iconsChanged=true;
        if(!findFreeCell(info)) {
            ensureCapacity(getChildCount()+1);
            findFreeCell(info);
        }
        placeIcon(info);
        // Growing rebuilt the order without the new icon, so it is marked stale again.
        iconsChanged=true;
        LauncherModel.saveOrUpdate(info);
    }

    /**
     * The icon keeps its stored cell when that cell is empty and in range; otherwise a free cell
     * is searched for. Returns false, creating no icon, when none is found.
     */
    protected boolean placeIcon(final AppInfo child) {
        boolean placed = false;
        if(iconGrid.getIconAt(child.cellX, child.cellY) != null
                || child.cellX < 0 || child.cellY < 0
                || child.cellX >= iconGrid.getCellCountX() || child.cellY >= iconGrid.getCellCountY()){
            if(findFreeCell(child))
                placed = true;
        }else
            placed = true;
        if(placed){
            final AppIcon icon = new AppIcon();
            icon.bindInfo(child);
            iconGrid.placeIcon(icon, 0, child.id, true);
        }
        return placed;
    }

    /**
     * Runs after every drop and in removeIcon. It discards the preview, shows the grid and back
     * image again, unregisters from the drag controller and drops the drag references.
     */
    public void resetFolder() {
        if(previewIcon != null){
            previewIcon.remove();
            previewIcon.clear();
            previewIcon = null;
        }
        iconGrid.setVisible(true);
        backImage.setVisible(true);
        hoverState = STATE_IDLE;
        dismissDrag();
        draggedInfo = null;
        draggedIcon = null;
    }

    private void ensureCapacity(final int iconCount) {
        growPages(iconCount);
    }

    /**
     * Example: with hotseatCount 4 and 9 icons, rows = ceil(2.25) = 3, giving a 4x3 grid. The
     * order is read before setGridSize, so a rebuilt cache scans the grid at its old size.
     */
    private void growPages(final int iconCount) {
        SnapshotArray<Actor> orderedIcons = getOrderedIcons();
        int columns = LayoutConfig.hotseatCount;
        int rows = (int) Math.ceil(((float)iconCount) / LayoutConfig.hotseatCount);
        iconGrid.setGridSize(columns, rows);

        relayoutIcons(orderedIcons);
    }
    
    /**
     * The child's cell is written only on success; on failure the child is left unchanged.
     */
    protected boolean findFreeCell(final AppInfo child){
        boolean found = false;
        final int[] freeCell = new int[2];
        if(iconGrid.findFreeCell(freeCell, child.spanX, child.spanY)) {
            child.cellX = freeCell[0];
            child.cellY = freeCell[1];
            found = true;
        }
        return found;
    }

    /**
     * Icons are re-placed in cache order, each in the next cell nextCell gives, so their relative
     * order survives a resize. Only infos whose cell changed are saved. A null argument reads the
     * cache.
     */
    private void relayoutIcons(SnapshotArray<Actor> orderedIcons) {
        int[] freeCell=new int[2];
        if(orderedIcons==null) {
            orderedIcons = getOrderedIcons();
        }
        iconGrid.clearChildrenNoClear();
        for(int i=0;i<orderedIcons.size;i++){
            final AppIcon icon = (AppIcon) orderedIcons.get(i);
            iconGrid.nextCell(freeCell, 1, 1);
            final AppInfo info = icon.getInfo();
            if(info.cellX != freeCell[0] || info.cellY != freeCell[1]) {
                info.cellX = freeCell[0];
                info.cellY = freeCell[1];
                LauncherModel.saveOrUpdate(info);
            }
            iconGrid.placeIcon(icon, -1, info.id, true);
        }
    }
	
	/**
	 * Returns the shared cachedIcons array itself, whose contents are replaced on the next
	 * rebuild. The y-outer, x-inner scan gives row-major order: (0,0), (1,0), ... then (0,1).
	 */
	public SnapshotArray<Actor> getOrderedIcons(){
        if(iconsChanged){
            cachedIcons.clear();
            for(int y = 0; y< iconGrid.getCellCountY(); y++){
                for(int x = 0; x< iconGrid.getCellCountX(); x++){
                    final AppIcon icon = iconGrid.getIconAt(x, y);
                    if(icon != null){
                        cachedIcons.add(icon);
                    }
                }
            }
            iconsChanged=false;
        }
		return cachedIcons;
	}

    @Override
    public void act (float delta) {
        super.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        validate();
        if (isTransform()) applyTransform(batch, computeTransform());
        drawChildren(batch, parentAlpha);
        if (isTransform()) resetTransform(batch);
    }

    @Override
    public void onDragOver(Actor target, DragObject dragObject, boolean overTarget, boolean accepted) {
        // Unless a target took the drop, grows the grid to the current count and drops the icon
        // back. The drag state is then always cleared and all positions are saved.
        if(accepted){
            noop();
        }else {
            // startDrag removed the dragged icon from its parent, so this sizes the grid without
            // it; onDrop then places the icon and grows again with it counted.
            ensureCapacity(getChildCount());
            onDrop(dragObject);
        }

        isDragging=false;
        pendingDrop=false;
        draggedInfo=null;
        draggedIcon=null;
        saveAllPositions();
    }

    private void noop(){}

    @Override
    public boolean acceptsDrop() {
        return true;
    }

    /**
     * Registers for drag callbacks, records the icon's cell, then detaches the icon and removes
     * its info from the folder's items before the drag controller takes over.
     */
    private void startDrag(final Actor a, final float x, final float y){
        registerDragListeners();
        draggedIcon=(AppIcon) a;
        draggedInfo=draggedIcon.getInfo();
        originalCell[0]=draggedInfo.cellX;
        originalCell[1]=draggedInfo.cellY;
        draggedIcon.remove();
        folderIcon.items.remove(draggedInfo);
        isDragging=true;
        pendingDrop=false;
        dragController.startDrag(draggedIcon, this, draggedInfo, 0, x, y);
    }

    @Override
    public void onDrop(DragObject dragObject) {
        // A pending reorder is cancelled first so it cannot move icons after the drop. Then the
        // icon returns to originalCell, which moveToward may have advanced. resetFolder runs even
        // when no drag was active.
        if(reorderTask.isScheduled())
            reorderTask.cancel();
        if(draggedInfo!=null) {
            draggedInfo.cellX=originalCell[0];
            draggedInfo.cellY=originalCell[1];
            iconGrid.placeIcon(draggedIcon, -1, draggedInfo.id, true);
            iconsChanged=true;
            growPages(getChildCount());
            folderIcon.items.add(draggedInfo);
            draggedIcon.setVisible(true);
        }
        resetFolder();
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
    }

    @Override
    public void onDragMove(DragObject dragObject) {
        final AppIcon dragIcon = dragObject.dragView;
        final int scrollPosition = (int) scrollView.getScrollPosition();

        // Screen y runs downward, so it is flipped against the widget height and centred on the
        // icon. Example: height 1920, screenY 500, offsetY 100 and icon height 200 give yCentered
        // 400 and gridY 1920-400-100 = 1420.
        float yCentered = dragObject.screenY - dragObject.offsetY;
        float gridY = getHeight() - yCentered - dragIcon.getHeight() / 2;
        scrollView.stageToLocalCoordinates(tmpVector.set(dragIcon.getX()+dragIcon.getWidth()/2, gridY));
        scratchCoords[0] = tmpVector.x;
        scratchCoords[1] = tmpVector.y;

        // The checks go in order: edge scrolling first, then the back image's band, which closes
        // the folder, and only otherwise hover tracking.
        if(scrollIfNearEdge(dragObject.screenX + dragObject.offsetX, dragObject.screenY + dragObject.offsetY,
                dragIcon.getWidth(), dragIcon.getHeight())){
            if(reorderTask.isScheduled())
                reorderTask.cancel();
        }else if(isInsideFolderArea(dragObject.screenX + dragObject.offsetX, dragObject.screenY + dragObject.offsetY)){
            if(reorderTask.isScheduled())
                reorderTask.cancel();
            dismissDrag();
            iconGrid.setVisible(false);
            backImage.setVisible(false);
            Launcher.getInstance().getDesktop().getWorkspace().closeFolder();
            Launcher.getInstance().getDesktop().getWorkspace().resetPages();
            Launcher.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Launcher.getInstance(), "关闭文件夹", Toast.LENGTH_LONG).show();
                }
            });
        }else {
            // The scroll position is added to y so the cell is found in grid content coordinates
            // rather than visible ones.
            hoverCell = iconGrid.findCell((int)scratchCoords[0], (int)scratchCoords[1]+scrollPosition, 1, 1, hoverCell);

            // The same cell twice in a row leaves the timer running. A new cell restarts it, so
            // ReorderTask fires only after the drag rests hoverDelay seconds on one cell.
            if(hoverCell[0] == lastHoverCell[0] && hoverCell[1] == lastHoverCell[1]) {
                //如果连续两次Cell未变则恢复状态
                hoverState = STATE_IDLE;
            }else {
                if(reorderTask.isScheduled())
                    reorderTask.cancel();
                Timer.schedule(reorderTask, hoverDelay);
                lastHoverCell[0] = hoverCell[0];
                lastHoverCell[1] = hoverCell[1];
                hoverState = STATE_HOVER;
            }
        }
    }

    private boolean isInsideFolderArea(float x, float y) {
        // The full screen width within the back image's vertical band. y runs downward, as in
        // the drag, while the image's bounds run upward.
        return x > 0 && x < LayoutConfig.screenWidth && y > getHeight() - backImage.getY() - backImage.getHeight() && y < getHeight() - backImage.getY();
    }

    /**
     * Example: with screen height 1920, folderY is 307.2 and folderHeight 1305.6. For a 200-high
     * icon, y in (240.5, 507.2) scrolls by +20 and y in (1412.8, 1712.8) by -20, each only when
     * the scroll view reports it cannot scroll in that direction.
     */
    private boolean scrollIfNearEdge(float x, float y, float width, float height){
        final float folderWidth = LayoutConfig.screenWidth * .68f, folderHeight = LayoutConfig.screenHeight * .68f;
        final float folderX = (LayoutConfig.screenWidth-folderWidth)/2, folderY = (LayoutConfig.screenHeight-folderHeight)/2;
        if((!scrollView.canScrollUp() && y > folderY-height/3 && y < folderY+height)){

            scrollView.setScrollPosition(scrollView.getScrollPosition()+20);
            return true;
        }else if(!scrollView.canScrollDown() && y > folderY+folderHeight-height && y < folderY+folderHeight+height/2){

            scrollView.setScrollPosition(scrollView.getScrollPosition()-20);
            return true;
        }else
            return false;
    }
    
    /**
     * The info is taken out of the folder's item list, the grid is resized for the current child
     * count and the folder is reset.
     */
    public void removeIcon(AppInfo info){
        folderIcon.items.remove(info);
        iconsChanged=true;
        ensureCapacity(getChildCount());
        resetFolder();
    }

    /**
     * 从original到target位置的每一个单元格都进行移动
     */
    private void moveToward(int[] original, int[] target) {
        // Walks the cells from original toward target in row-major order, moving each icon into
        // the gap just left, so the gap travels to target. Example with 4 columns, original (1,0)
        // and target (3,1): (2,0), (3,0), (0,1) and on each shift back one cell, with offsets 0,
        // 30, 57 and 81.3 as the step shrinks by 0.9.
        float moveOffset = 30;
        int currentOffset = 0;
        // Here the arguments are (target, original), so this branch runs when target comes later
        // in row-major order.
        if(isAfter(target, original)){
            // From the last column the walk starts on the next row.
            int currentY = original[0] >= (iconGrid.getColumns() - 1) ? original[1]+1 : original[1];
            //从这一行开始向后
            for(int i = currentY;i<=target[1];){
                int currentX = i == original[1] ? original[0]+1 : 0;
                int desX = i < target[1] ? iconGrid.getColumns() - 1 : target[0];
                for(int j = currentX;j<=desX;j++){
                    AppIcon mover = iconGrid.getIconAt(j, i);
                    // Only a successful tryMove advances original, so after a failed move the gap
                    // stays put for the next cell.
                    if(iconGrid.tryMove(mover, original[0], original[1], 0, currentOffset, true, true)) {
                        original[0] = j;//下一个X
                        original[1] = i;
                        currentOffset += moveOffset;
                        moveOffset *= 0.9;
                    }
                }
                i++;
            }
        }else{
            // The backward walk mirrors the forward one: from column 0 it starts on the previous
            // row.
            int currentY = original[0] == 0 ? original[1]-1 : original[1];
            for(int i = currentY; i>=target[1];){
                int currentX = i == original[1] ? original[0]-1 : iconGrid.getColumns()-1;
                int desX = i > target[1] ? 0 : target[0];
                for(int j = currentX; j>=desX;j--){
                    AppIcon mover = iconGrid.getIconAt(j, i);
                    if(iconGrid.tryMove(mover, original[0], original[1], 0, currentOffset, true, true)) {
                        original[0] = j;
                        original[1] = i;
                        currentOffset += moveOffset;
                        moveOffset *= 0.9;
                    }
                }
                i--;
            }
        }
    }

    /**
     * Row-major comparison; equal cells give false.
     */
    boolean isAfter(int[] original, int[] dragged) {
        return original[1] > dragged[1] || (original[1] == dragged[1] && original[0] > dragged[0]);
    }

    @Override
    public void onDragEnd(DragObject dragObject) {
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        return true;
    }

    @Override
    public void fillDropBounds(Rectangle r){
        r.set(0, 0, getWidth(), getHeight());
    }

    public boolean isPanning(){
        // Returns false when no gesture listener exists.
        return gestureDetector == null ? false : gestureDetector.getGestureDetector().isPanning();
    }
    
    /**
     * Saves every ordered icon's info, whether its cell changed or not.
     */
    private void saveAllPositions(){
        SnapshotArray<Actor> icons = getOrderedIcons();
        for (int i=0;i<icons.size;i++){
            AppIcon icon = (AppIcon) icons.get(i);
            LauncherModel.saveOrUpdate(icon.getInfo());
        }
    }
    
    /**
     * Runs on the libGDX Timer. moveToward advances originalCell in place, so each later run
     * starts from where the gap last ended.
     */
    public class ReorderTask extends Timer.Task {
        @Override
        public void run() {
            moveToward(originalCell, hoverCell);
        }
    }
}
