/*
 * Takes a snapshot of every activity that answers the launcher intent, sorted by display label,
 * entirely inside the constructor. Each entry is kept three ways: as a LauncherInfo in registList,
 * in mapActivityNames keyed by activity class name, and across four parallel arrays that share
 * registList's index order. registCount equals the number of entries and the length of each array.
 */
package jp.dradanor.batterybar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ApplicationList {
	
	public class LauncherInfo
	{
		public String	packageName			= null;
		public	String	activityName		= null;
		public	String	applicationName		= null;
		public	Drawable applicationIcon	= null;
	};
	
	public final ArrayList<LauncherInfo>	registList = new ArrayList<LauncherInfo>();
	public 		  int						registCount = 0;
	
	
	/**
	 * Keyed by activity class name alone, so if two packages use the same name, the later entry in
	 * label order replaces the earlier one.
	 */
	public 	  final HashMap<String,LauncherInfo> mapActivityNames = new HashMap<String,LauncherInfo>(32);

	/**
	 * Index i of each array describes the same entry as registList.get(i).
	 */
	public String[] packageName = null;
	public String[] activityName = null;
	public String[] applicationName = null;
	public Drawable[] applicationIcon = null;
	

	public ApplicationList(PackageManager packageManager)
	{	
		final Intent intentLauncher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		
		final List<ResolveInfo> resolveInfoListLauncher = packageManager.queryIntentActivities(intentLauncher, 0);
			
		final int countListLauncher = resolveInfoListLauncher.size();

		// Sorting before the loop makes both registList and the arrays follow label order.
		Collections.sort(resolveInfoListLauncher, new ResolveInfo.DisplayNameComparator(packageManager));

		packageName = new String[countListLauncher];
		activityName = new String[countListLauncher];
		applicationName = new String[countListLauncher];
		applicationIcon = new Drawable[countListLauncher];

		for(int indexListLauncher = 0; indexListLauncher < countListLauncher; ++indexListLauncher){
	
			LauncherInfo launcherInfo = new LauncherInfo();

			ResolveInfo resolveInfo = resolveInfoListLauncher.get(indexListLauncher);
			ActivityInfo activityInfo =resolveInfo.activityInfo;

			launcherInfo.packageName = activityInfo.packageName;
			launcherInfo.activityName = activityInfo.name;
			launcherInfo.applicationName = activityInfo.loadLabel(packageManager).toString();
			launcherInfo.applicationIcon = activityInfo.loadIcon(packageManager);
			registList.add(launcherInfo);

			mapActivityNames.put(launcherInfo.activityName, launcherInfo);

			packageName[indexListLauncher] = launcherInfo.packageName;
			activityName[indexListLauncher] = launcherInfo.activityName;
			applicationName[indexListLauncher] = launcherInfo.applicationName;
			applicationIcon[indexListLauncher] = launcherInfo.applicationIcon;
		}

		registCount = countListLauncher;
	}
}
