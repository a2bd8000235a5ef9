/*
 * Reads typed values from the application's manifest meta-data Bundle. Whenever that Bundle cannot
 * be fetched, it falls back to the supplied default.
 */
package ru.beltebex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class MetaDataHelper {
    /**
     * The flag must be stored as an integer. Any non-zero value reads as true and 0 reads as
     * false, so 2 gives true. A missing name yields the default, passed in as 1 or 0.
     */
    public static boolean GetBoolMeta(Context context, String name, boolean default_value)
    {
        boolean ret = default_value;

        Bundle metaData = GetMetaData(context);

        if (metaData == null)
        {
            Log.e("InspiredProxy", "Null meta data");
        }
        else
        {
            int val = metaData.getInt(name, default_value ? 1 : 0);

            ret = val != 0;
        }

        return ret;
    }

    public static String GetStringMeta(Context context, String name, String default_value)
    {
        String ret = default_value;

        Bundle metaData = GetMetaData(context);

        if (metaData == null)
        {
            Log.e("InspiredProxy", "Null meta data");
        }
        else
        {
            // A missing name returns default_value.
            ret = metaData.getString(name, default_value);
        }

        return ret;
    }

    /**
     * Every failure, whether thrown or a null along the way, is logged and returns null, which
     * both getters treat as "use the default".
     */
    static Bundle GetMetaData(Context context)
    {
        try {
            // Get the package name
            String packageName = context.getPackageName();
            Log.d("InspiredProxy", "packageName: " + packageName);

            // Get the package manager
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null)
            {
                Log.e("InspiredProxy", "Null package");
                return null;
            }

            // Get the application info
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (appInfo == null)
            {
                Log.e("InspiredProxy", "Null appInfo");
                return null;
            }

            // metaData is null when the manifest declares none; callers handle that the same way
            // as a failure.
            return appInfo.metaData;
        }
        catch (Exception ex)
        {
            Log.e("InspiredProxy", "Meta data error: " + ex.getMessage());
            return null;
        }
    }
}
