/*
 * Reports the feature as unavailable and grants every permission check, while start, SDK
 * initialization and activity-result handling do nothing. Callers can therefore invoke the full
 * flow without any effect.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

public class Netverify
{
    public static  boolean available()
    {
        return false;
    }

    public static void start(Fragment bar, JSONObject form)
    {

    }

    public static  boolean checkPermissions(int requestCode, Activity activity)
    {
        return true;
    }

    private static void initializeNetverifySDK( final Activity activity, final JSONObject form )
    {

    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Form form)
    {

    }

}
