/*
 * Collects up to six recent tasks, including excluded ones, resolves each task's base intent to an
 * activity, and keeps those not in this app's package. Kept entries fill registList and four
 * parallel arrays in recent-task order, and registCount records how many were kept. The final sort
 * reorders only registList by label, so after construction the arrays and the list no longer share
 * indexes.
 */
package jp.dradanor.batterybar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WakeUpList {

	public class LauncherInfo
	{
		public String	packageName			= null;
		public String	applicationName		= null;
		public String	activityName		= null;
		public Drawable applicationIcon	= null;
	};
	
	public final ArrayList<LauncherInfo>	registList = new ArrayList<LauncherInfo>();
	public 		  int						registCount = 0;
	
	public final static String MY_PACKAGE = "jp.dradanor.batterybar";
	
	public 		  String[]					packageName = null;
	public 		  String[]					applicationName = null;
	public 		  String[]					activityName = null;
	public 		  Drawable[]				applicationIcon = null;
	
	/**
	 * Next free array slot and running count of kept tasks.
	 */
	private       int Count = 0;
	

	public WakeUpList(PackageManager packageManager, Context context)
	{
		List<ActivityManager.RecentTaskInfo> running_task;

		//タスクマネージャ
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		//直近6つのタスクの情報を取得
		running_task = am.getRecentTasks(6, ActivityManager.RECENT_WITH_EXCLUDED);
		
		// タスク情報からタスク名やアイコンを取得する
		int countList = running_task.size();

		// Sized for every task, so skipped tasks leave null slots at the end of each array.
		packageName = new String[countList];
		applicationName = new String[countList];
		activityName = new String[countList];
		applicationIcon = new Drawable[countList];

		for (int indexTask = 0; indexTask < countList; indexTask++) {
			final ActivityManager.RecentTaskInfo task = running_task.get(indexTask);
			final Intent baseIntent = task.baseIntent;
			// A base intent that resolves to no activity gives null here, and the exception that
			// follows skips the task silently.
			try{
				final ActivityInfo actvInfo = baseIntent.resolveActivityInfo(packageManager, 0);
				final LauncherInfo launcherInfo = new LauncherInfo();
				if(	   (actvInfo.packageName.equals(MY_PACKAGE) == false)
					) {
					
					launcherInfo.packageName = actvInfo.packageName;
					launcherInfo.activityName = actvInfo.name;
					launcherInfo.applicationName = actvInfo.loadLabel(packageManager).toString();
					launcherInfo.applicationIcon = actvInfo.loadIcon(packageManager);

					packageName[Count] = launcherInfo.packageName; 
					activityName[Count] = launcherInfo.activityName; 
					applicationName[Count] = launcherInfo.applicationName; 
					applicationIcon[Count] = launcherInfo.applicationIcon; 

					registList.add(launcherInfo);
					Count++;
				}
			} catch(Exception e){
			}
		}

		registCount = Count;

		Collections.sort(registList, new Comparator<LauncherInfo>() {
			public int compare(LauncherInfo first, LauncherInfo second) {
				// Case-sensitive String ordering, so uppercase labels sort before lowercase ones.
				return first.applicationName.compareTo(second.applicationName);
				}
			}
		);
	}

}
