/*
 * Lists every launcher activity on the device. The constructor asks the PackageManager once for
 * ACTION_MAIN activities in the LAUNCHER category, sorts them by display label, and stores a
 * label, an icon and a launch component for each entry. getView then draws each stored entry into
 * an app_info row with its icon and name. The list is built only once, so apps installed later do
 * not appear until a new adapter is made.
 */
package com.braralin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class appInfoAdapter extends BaseAdapter {

    private ArrayList<ApplicationInfo> mApplications;
    final android.content.pm.PackageManager packageManager;
    private Context mContext;

    public appInfoAdapter(Context context) {

        mContext = context;
        packageManager = mContext.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List <ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        // Sorts alphabetically by each activity's loaded label, using the platform comparator.
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));

        if(list != null) {

            final int count = list.size();

            if (mApplications == null) {
                mApplications = new ArrayList<ApplicationInfo>(count);
            }

            mApplications.clear();

            for (int i = 0; i < count; i++) {
                ApplicationInfo application = new ApplicationInfo();
                ResolveInfo info = list.get(i);
                application.label = info.loadLabel(packageManager);
                // Launches the activity's own component with the flags a home-screen start uses: a
                // new task, or that app's existing task reset and brought forward.
                application.setLaunchIntent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                application.icon = info.activityInfo.loadIcon(packageManager);
                mApplications.add(application);

            }

        }

    }



    public int getCount() {
        return mApplications.size();
    }

    public Object getItem(int position) {
        return mApplications.get(position);
    }

    /**
     * Ids are plain positions. They stay stable because the list never changes after the
     * constructor.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationInfo info = mApplications.get(position);
        // A recycled row is reused when one is passed in; only a null convertView is inflated,
        // with no parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.app_info, null);
        }

        ((ImageView)convertView.findViewById(R.id.ivIcon)).setImageDrawable(info.icon);
        ((TextView)convertView.findViewById(R.id.tvName)).setText(info.label);

        return convertView;
    }
}
