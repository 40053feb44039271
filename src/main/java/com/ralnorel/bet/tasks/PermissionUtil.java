/*
 * Static hub that sends runtime permission requests with a fixed request code and fans the answer
 * out to registered listeners. The hosting Activity must pass its own permission result callback
 * to onRequestPermissionsResult. That method splits the answer into granted and denied names and
 * calls every listener.
 */
package com.ralnorel.bet.tasks;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class PermissionUtil {
    /**
     * Used as a weak set: values are always null, and a listener is dropped once nothing else
     * holds a strong reference to it.
     */
    private static final WeakHashMap<Listener, Object> listeners = new WeakHashMap<>();

    public static void addListener(Listener permissionsUtil) {
        listeners.put(permissionsUtil, null);
    }

    public static void removeListener(Listener permissionsUtil) {
        listeners.remove(permissionsUtil);
    }

    /**
     * The listener stays registered after the answer arrives, so it also hears later results
     * unless removeListener is called.
     */
    public static void requestPermissions(Activity context, String[] permissions, Listener listener) {
        if (listener != null)
            PermissionUtil.addListener(listener);
        // The code 1 must match the check in onRequestPermissionsResult, or the answer is ignored.
        ActivityCompat.requestPermissions(context, permissions, 1);
    }

    public static void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            ArrayList<String> granted = new ArrayList<>();
            ArrayList<String> denied = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                Log.d("PermissionUtil", "onRequestPermissionsResult " + permissions[i] + " result " + grantResults[i]);
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    // Both branches only log; either way the permission ends up in the denied
                    // list.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i])) {
                        // user rejected the permission
                        Log.d("PermissionUtil", "shouldShowRequestPermissionRationale " + permissions[i]);
                    } else {
                        Log.d("PermissionUtil", "blocked with do not ask again " + permissions[i]);
                        // user also CHECKED "never ask again"
                    }
                    denied.add(permissions[i]);
                }
            }

            // Iterating over a copy of the keys lets a listener remove itself inside a callback
            // without breaking the loop.
            for (Listener permissionsUtil : new ArrayList<>(listeners.keySet())) {
                // An empty result, with no permissions at all, is a cancelled request: nothing is
                // granted.
                if (denied.size() == 0 && granted.size() > 0) {
                    permissionsUtil.onAllPermissionGranted(granted.toArray(new String[granted.size()]));
                }
                // Both of these always run, even when an array is empty.
                permissionsUtil.onPermissionGranted(granted.toArray(new String[granted.size()]));
                permissionsUtil.onPermissionDeneid(denied.toArray(new String[denied.size()]));
            }
        }
    }

    public interface Listener {
        void onAllPermissionGranted(String[] permission);

        void onPermissionGranted(String[] permission);

        void onPermissionDeneid(String[] permission);
    }

}
