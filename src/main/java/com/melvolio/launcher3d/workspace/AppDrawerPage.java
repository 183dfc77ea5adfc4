/*
 * Builds the app drawer as a locked paged view whose changes are not persisted. bindApps lays the
 * app list out row by row over DefaultPageMetrics pages, one AppIcon per app, each bound to a
 * clone of the app's info that is marked as a drawer item. Three button images sit along the
 * bottom edge and are positioned in layout; only the home button has a click listener, which
 * switches the desktop mode. While pages scroll, the page listener pushes the page count and
 * current page to the desktop indicator.
 */
package com.melvolio.launcher3d.workspace;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LayoutConfig;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.model.PagedView;
import com.melvolio.launcher3d.utils.DrawableCache;

import java.util.List;

public class AppDrawerPage extends WorkspaceDragController {
    /**
     * True until pages have been built; the first bindApps call clears it, so later calls only
     * make the drawer visible and add no pages.
     */
    boolean pagesBuilt = true;
    Image homeButton;
    Image moreButton;
    Image searchButton;

    public AppDrawerPage() {
        // Turns off the inherited persistChanges flag and locks the view itself; the pages added
        // in bindApps are unlocked one by one.
        this.persistChanges = false;
        this.setLocked(true);
        this.setPageListener(new PagedView.PageListener() {
            @Override
            public void onScrollStopped() {
            }

            @Override
            public void onPageSelected(int page) {
            }

            @Override
            public void onPagesScrolled(int totalPages, int currentPage) {
                // Forwards the page count and the current page to the desktop page indicator.
                Launcher.getInstance().getDesktop().getIndicator().setPages(totalPages, currentPage);
            }
        });

        homeButton = new Image(DrawableCache.getInstance().loadDrawable("drawer_home.png"));
        moreButton = new Image(DrawableCache.getInstance().loadDrawable("drawer_more_button.png"));
        searchButton = new Image(DrawableCache.getInstance().loadDrawable("drawer_search_button.png"));
        addActor(homeButton);
        addActor(moreButton);
        addActor(searchButton);

        homeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                // Any mode but 1 closes the drawer and shows the workspace.
                Launcher.getInstance().getDesktop().switchMode(2);
            }
        });
    }

    @Override
    public void layout() {
        super.layout();
        // Example: with landscapeContentWidth 200 and width 1000, buttonSize is 130 and
        // buttonPadding 80, so home sits at x = (1000-130)/2 = 435, more at x = 1000-130-80 = 790,
        // search at x = 80, all at y = insetBottom + 26.
        final float buttonSize = LayoutConfig.landscapeContentWidth * 0.65f, buttonPadding = getWidth() * 0.08f;
        homeButton.setBounds((getWidth()-buttonSize)/2, LayoutConfig.insetBottom + (buttonSize * 0.2f),
                buttonSize, buttonSize);
        moreButton.setBounds(getWidth()-buttonSize-buttonPadding, LayoutConfig.insetBottom + (buttonSize * 0.2f),
                buttonSize, buttonSize);
        searchButton.setBounds(buttonPadding, LayoutConfig.insetBottom + (buttonSize * 0.2f),
                buttonSize, buttonSize);
    }

    @Override
    public void clear() {
        super.clear();
    }

    public void bindApps(List<AppInfo> items) throws CloneNotSupportedException {
        setVisible(true);
        if(pagesBuilt){
            pagesBuilt = false;
            // The float cast keeps the division from truncating before ceil: 45 apps on a 5x4 grid
            // give ceil(2.25) = 3 pages. An empty list gives 0 pages and adds nothing.
            int pageCount = (int) Math.ceil(((float)items.size())/(LayoutConfig.landscapeCellCountX*LayoutConfig.landscapeCellCountY));
            int childCount = items.size();

            // index is shared across pages, so each page picks up at the first app the previous
            // page did not take.
            int index = 0;
            for (int i = 0; i < pageCount; i++) {
                DefaultPageMetrics page = new DefaultPageMetrics(LayoutConfig.landscapeCellCountY, LayoutConfig.landscapeCellCountX);
                page.setLocked(false);
                page.pageIndex = i;
                page.setBounds(0, 0, getWidth(), getHeight());

                // The labeled break leaves both loops once the list runs out, leaving the
                // remaining cells of the last page empty.
                fill:
                for (int y = 0; y < LayoutConfig.landscapeCellCountY; y++) {
                    for (int x = 0; x < LayoutConfig.landscapeCellCountX; x++) {
                        if (index >= childCount)
                            break fill;
                        // Each app is cloned before its cell, spans, screen and container are set;
                        // a CloneNotSupportedException passes straight out of bindApps.
                        final AppInfo info = items.get(index++).clone();
                        // Cells fill row-major: the k-th app on a page lands at x = k %
                        // landscapeCellCountX and y = k / landscapeCellCountX.
                        info.cellX = x;
                        info.cellY = y;
                        info.spanX = 1;
                        info.spanY = 1;
                        info.minSpanX = 1;
                        info.minSpanY = 1;
                        info.screen = i;
                        // CONTAINER_ALLAPP marks drawer items. DeleteDropTarget refuses drops of
                        // these and deletes only CONTAINER_DESKTOP items.
                        info.container = AppInfo.CONTAINER_ALLAPP;

                        final AppIcon icon = new AppIcon();
                        icon.bindInfo(info);

                        // The icon is added both as a child actor, so it draws, and as a page
                        // item.
                        page.addActor(icon);
                        page.addItem(icon);
                    }
                }
                addPage(page);
            }
        }
    }
}
