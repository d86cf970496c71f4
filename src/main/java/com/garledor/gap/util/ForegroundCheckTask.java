/*
 * Checks off the main thread whether the app's own process is in the foreground, and returns the
 * answer as the AsyncTask result. Only the first Context passed to execute is used, and only its
 * application context.
 */
package com.garledor.gap.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        
    @Override
    protected Boolean doInBackground(Context... params) {
        final Context context = params[0].getApplicationContext();        
        return isAppOnForeground(context);
    }

    private boolean isAppOnForeground(Context context) {
        boolean isRunning = false;
        
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list counts as not in the foreground.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return isRunning;
        }
        
        String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly like the package can match, so processes with a
            // suffixed name never count.
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
                && appProcess.processName.equals(packageName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    
}
