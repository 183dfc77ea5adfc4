/*
 * Holds one launcher item's label, component names and grid placement. The xUtils @Table mapping
 * stores only the fields not marked @Transient, so the icon bitmap, the *old snapshot fields and
 * the drag flags live only in memory. backup() copies the placement into the *old fields once,
 * guarded by isBack. restore() copies it back only while isBack is set, so a move can be undone to
 * the state before the first backup.
 */
package com.melvolio.launcher3d.bean;

import android.graphics.Bitmap;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

@Table(name = "AppInfo")
public class AppInfo implements Cloneable{
	@Transient
	public static final int CONTAINER_DESKTOP = -100;
	@Transient
	public static final int CONTAINER_ALLAPP = -101;
	@Transient
	public static final int WIDGET_NONE = -1;
	
	@Transient
	public static final int ICON_TYPE = -200;
	@Transient
    public static final int ICON_FOLD_TYPE = -201;
	public String appName, packageName, className;
	
	@Transient
	public Bitmap mIcon;
	@Transient
	public int[] mBLOB;
	
	public int id;
	@Transient
	public int flag = 0;
	
	public int container = CONTAINER_DESKTOP;
	public int type = ICON_TYPE;
	public int cellX = 0;
	public int cellY = 0;
	public int spanX = 1;
	public int spanY = 1;
	public int screen = -1;
	public int minSpanX = 1;
	public int minSpanY = 1;
	public int widgetId = WIDGET_NONE;
	
	@Transient
	public int cellXold = 0;
	@Transient
	public int cellYold = 0;
	@Transient
	public int spanXold = 1;
	@Transient
	public int spanYold = 1;
	@Transient
	public int screenold = -1;
	@Transient
	public int minSpanXold = 1;
	@Transient
	public int minSpanYold = 1;
	
	
    public int tmpCellX;
    public int tmpCellY;
    @Transient
    public int tmpCellXold;
    @Transient
    public int tmpCellYold;
    
    @Transient
    public boolean useTmpCoords;
    @Transient
    public boolean canReorder = true;
    
    @Transient
    public boolean isLockedToGrid = true;
	
    @Transient
    public boolean isBack = false;
    
    @Transient
	public boolean requiresDbUpdate = false;
    
    /**
     * Judged by span alone: a 2x1 item counts as a widget even with widgetId WIDGET_NONE, and a
     * 1x1 item never does.
     */
    public boolean isWidget() {
    	return spanX > 1 || spanY > 1;
    }
    
    public boolean isSameScreen() {
    	return screen == screenold;
    }
    
    public void restore(){
    	if(isBack){
    		cellX = cellXold;
    		cellY = cellYold;
    		spanX = spanXold;
    		spanY = spanYold;
    		tmpCellX = tmpCellXold;
    		tmpCellY = tmpCellYold;
    		screen = screenold;
    		minSpanX = minSpanXold;
    		minSpanY = minSpanYold;
    		
    	}
    }
    
    /**
     * A second call while isBack is set changes nothing, so the snapshot keeps the placement from
     * the first call.
     */
    public void backup(){
    	if(!isBack){
    		isBack = true;
    		cellXold = cellX;
    		cellYold = cellY;
    		spanXold = spanX;
    		spanYold = spanY;
    		tmpCellXold = tmpCellX;
    		tmpCellYold = tmpCellY;
    		screenold = screen;
    		minSpanXold = minSpanX;
    		minSpanYold = minSpanY;
    	}
    }
    
    /**
     * Object.clone copies fields shallowly, so the clone shares the same mIcon bitmap and mBLOB
     * array.
     */
    @Override
    public AppInfo clone() throws CloneNotSupportedException {
    	return (AppInfo) super.clone();
    }
}
