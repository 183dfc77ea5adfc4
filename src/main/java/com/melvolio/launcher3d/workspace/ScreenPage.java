/*
 * An AppIcon that acts as a folder, holding a list of AppInfo items and a FolderWidget grid built
 * at construction. addItem turns an info into a 1x1 icon inside this folder, on the same screen
 * and with this folder's id as its container, then adds it to both the list and the grid and
 * persists it. Launching opens the grid on the item transition layer instead of starting an app.
 */
package com.melvolio.launcher3d.workspace;

import com.melvolio.launcher3d.Launcher;
import com.melvolio.launcher3d.LauncherModel;
import com.melvolio.launcher3d.bean.AppInfo;

import java.util.ArrayList;

public class ScreenPage extends AppIcon
{
	public ArrayList<AppInfo> items = new ArrayList<AppInfo>();
	public FolderWidget folderGrid;
	
	public ScreenPage()
	{
		initGrid();
	}
	
	void initGrid()
	{
		folderGrid = new FolderWidget(this);
	}
	
	public boolean canAccept(AppInfo info)
	{
		return true;
	}
	
	public void addItem(AppInfo info)
	{
		// Needs this folder's own info to be bound first, since its screen and id are read here.
		info.type = AppInfo.ICON_TYPE;
		info.screen = this.getInfo().screen;
		info.container = this.getInfo().id;
		info.spanX = 1;
		info.spanY = 1;
		info.minSpanX = 1;
		info.minSpanY = 1;
		this.items.add(info);
		folderGrid.addIcon(info);
		LauncherModel.saveOrUpdate(info);
	}
	
	@Override
	public void launchApp()
	{
		Launcher.getInstance().getDesktop().getItemTransition().addActor(folderGrid);
	}
}
