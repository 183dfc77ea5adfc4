package com.melvolio.launcher3d;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.melvolio.launcher3d.bean.AppInfo;
import com.melvolio.launcher3d.utils.AppLoader;

import java.util.List;

/**
 * Loads installed apps and saved desktop items for one AppsListener. The static helpers open
 * DbUtils on Launcher's application, so they need Launcher.getInstance() to be set. onReceive does
 * nothing.
 */
public class LauncherModel extends BroadcastReceiver {
	public interface AppsListener {
		/**
		 * Called on app load start, usually after call to loadApps
		 */
		void onLoadStart();

		/**
		 * Called with the installed apps, or with null when loading failed
		 *
		 * @param apps installed apps
		 */
		void onAppsLoaded(List<AppInfo> apps);

		/**
		 * Called with the items saved in the database
		 *
		 * @param apps saved items
		 */
		void onAppsAdded(List<AppInfo> apps);

		void onLoadComplete();
	}

	private AppsListener listener;

	/**
	 * onLoadStart runs on the caller's thread. Loading runs on an IO thread, and results arrive on
	 * the main thread. The listener must be set before then, since the observer calls it without a
	 * null check.
	 */
	public void loadApps() {
		if (listener != null) listener.onLoadStart();
		Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				if (!subscriber.isUnsubscribed()) {
					List<AppInfo> appInfos = AppLoader.loadApps(LauncherApplication.getInstance());
					// An empty app list counts as failure: the exception reaches onError, which
					// reports onAppsLoaded(null).
					if (appInfos == null || appInfos.size() <= 0) {

						throw new IllegalStateException("error get apps");
					}

					// Defaults are written before the query below, so the first load already
					// returns them. placeDefaultApps reads list indexes up to 10: with fewer than
					// 11 apps it stops at the first missing one, and the items placed before it
					// stay.
					if (LauncherPrefs.isFirstLaunch()) {
						try {
							placeDefaultApps(appInfos);
						} catch (IndexOutOfBoundsException e) {
						}
						LauncherPrefs.clearFirstLaunch();
					}

					List<AppInfo> savedInfos = queryAllApps();
					if (savedInfos != null) {
						// Each item is {tag, list}: tag 1 for saved items, tag 2 for installed
						// apps. Saved items are sent first, and skipped when the query returns
						// null.
						subscriber.onNext(new Object[]{1, savedInfos});
					}

					subscriber.onNext(new Object[]{2, appInfos});
					subscriber.onCompleted();
				}
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Object>() {
					@Override
					public void onCompleted() {
						listener.onLoadComplete();
					}

					@Override
					public void onError(Throwable e) {
						listener.onAppsLoaded(null);
					}

					@Override
					public void onNext(Object o) {
						int type = (Integer) ((Object[]) o)[0];
						List<AppInfo> appInfos = (List<AppInfo>) ((Object[]) o)[1];
						switch (type) {
							case 1:
								listener.onAppsAdded(appInfos);
								break;
							case 2:
								listener.onAppsLoaded(appInfos);
								break;
							default:
								break;
						}
					}
				});
	}

	/**
	 * Saves a 2x1 widget at cell (2,0). Clones of installed apps 1, 2, 3, 5, 6, 7, 8, 9 and 10
	 * fill a 3x3 block at columns 0-2 and rows 2-4, all on screen 0. Entries 0 and 4 are not
	 * placed. A list too short for the next entry throws after the earlier items are saved.
	 * Always returns null.
	 */
	private List<AppInfo> placeDefaultApps(List<AppInfo> apps) {
		AppInfo widget = new AppInfo();
		widget.cellX = 2;
		widget.cellY = 0;
		widget.spanX = 2;
		widget.spanY = 1;
		widget.minSpanX = 2;
		widget.minSpanY = 1;
		widget.screen = 0;
		widget.widgetId = 10001;
		saveOrUpdate(widget);
		AppInfo a1 = null;
		try {
			a1 = apps.get(1).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a1.cellX = 0;
		a1.cellY = 2;
		a1.screen = 0;
		saveOrUpdate(a1);

		AppInfo a2 = null;
		try {
			a2 = apps.get( 2).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a2.cellX = 1;
		a2.cellY = 2;
		a2.screen = 0;
		saveOrUpdate(a2);

		AppInfo a3 = null;
		try {
			a3 = apps.get( 3).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a3.cellX = 2;
		a3.cellY = 2;
		a3.screen = 0;
		saveOrUpdate(a3);

		AppInfo a4 = null;
		try {
			a4 = apps.get( 5).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a4.cellX = 0;
		a4.cellY = 3;
		a4.screen = 0;
		saveOrUpdate(a4);

		AppInfo a5 = null;
		try {
			a5 = apps.get( 6).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a5.cellX = 1;
		a5.cellY = 3;
		a5.screen = 0;
		saveOrUpdate(a5);

		AppInfo a6 = null;
		try {
			a6 = apps.get( 7).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a6.cellX = 2;
		a6.cellY = 3;
		a6.screen = 0;
		saveOrUpdate(a6);

		AppInfo a7 = null;
		try {
			a7 = apps.get( 8).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a7.cellX = 0;
		a7.cellY = 4;
		a7.screen = 0;
		saveOrUpdate(a7);

		AppInfo a8 = null;
		try {
			a8 = apps.get( 9).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a8.cellX = 1;
		a8.cellY = 4;
		a8.screen = 0;
		saveOrUpdate(a8);

		AppInfo a9 = null;
		try {
			a9 = apps.get( 10).clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		a9.cellX = 2;
		a9.cellY = 4;
		a9.screen = 0;
		saveOrUpdate(a9);
		return null;
	}

	public void setListener(AppsListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * Shares the class lock with queryAllApps and deleteApp. A row with the same id is updated;
	 * otherwise the item is inserted with saveBindingId. Null input is ignored, and a DbException
	 * is printed, not thrown.
	 */
	public synchronized static void saveOrUpdate(final AppInfo appInfo) {
		if (appInfo == null) return;
		DbUtils dbUtils = DbUtils.create(Launcher.getInstance().getApplication());
		try {
			AppInfo exist = dbUtils.findFirst(Selector.from(AppInfo.class).where("id", "=", appInfo.id));
			if (exist != null) {
				appInfo.id = exist.id;
				dbUtils.update(appInfo);
			} else {
				dbUtils.saveBindingId(appInfo);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null on a DbException.
	 */
	public synchronized static List<AppInfo> queryAllApps() {
		DbUtils dbUtils = DbUtils.create(Launcher.getInstance().getApplication());
		List<AppInfo> appsList = null;
		try {
			appsList = dbUtils.findAll(AppInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return appsList;
	}

	public synchronized static void deleteApp(AppInfo info) {
		if (info == null) return;
		DbUtils dbUtils = DbUtils.create(Launcher.getInstance().getApplication());
		try {
			dbUtils.delete(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only items of type ICON_TYPE are checked. The result is true when a row of type
	 * ICON_FOLD_TYPE has the id stored in container. A DbException gives false.
	 */
	public static boolean isInsideFolder(AppInfo info) {
		boolean inFolder = false;
		if (info.type == AppInfo.ICON_TYPE) {
			int folderId = info.container;
			DbUtils dbUtils = DbUtils.create(Launcher.getInstance().getApplication());
			try {
				AppInfo folderInfo = dbUtils.findFirst(Selector.from(AppInfo.class).where("id", "=", folderId)
						.and("type", "=", AppInfo.ICON_FOLD_TYPE));
				inFolder = folderInfo != null;
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return inFolder;
	}

	/**
	 * Looks up the ICON_FOLD_TYPE row whose id is app.container, without checking app's own type.
	 * Returns null if there is none or on a DbException.
	 */
	public static AppInfo findFolder(AppInfo app) {
		int folderId = app.container;
		DbUtils dbUtils = DbUtils.create(Launcher.getInstance().getApplication());
		AppInfo folderInfo = null;
		try {
			folderInfo = dbUtils.findFirst(Selector.from(AppInfo.class).where("id", "=", folderId)
					.and("type", "=", AppInfo.ICON_FOLD_TYPE));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return folderInfo;

	}
}
