/*
 * Starts an authentication flow through GallazaController and passes only its first result on to a
 * Form. start builds settings from the "token" field of a JSON response, registers a listener,
 * then starts the flow. The static locked flag, shared by all calls, stops later callbacks from
 * reaching the Form. The other static methods return fixed values or do nothing.
 */
package com.ralnorel.bet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallaza.zalneLio.CoreSdkInitialization.GallazaController;
import com.gallaza.zalneLio.CoreSdkInitialization.GallazaSettings;
import com.gallaza.zalneLio.helpers.enums.AuthentificationResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class GallazaStart
{
	
	static int GallazaStartrequestCode = 134;
	static String LOG_TAG = "GallazaStart";
	
	public static boolean available()
	{
		return false;
	}

	public static void onActivityResult(int requestCode, int responseCode, Intent data, Form context)
	{

	}

	public static boolean checkPermissions(int requestCode, Activity context)
	{
		return true;
	}

	/**
	 * Shared by every start call. Each start resets it to false, and the first callback after that
	 * sets it, so later callbacks from the same flow are dropped.
	 */
	public static boolean locked;
	public static void start(final Context context, JSONObject response, final Form form)
	{
		// If the response has no "token" key, optString returns its empty default and does not
		// throw.
		GallazaSettings settings = new GallazaSettings(response.optString("token"), context);
		settings.setCustomLocale("en");
		GallazaController controller = GallazaController.getInstance();
		locked = false;
		// The listener is handed over through initialize before startAutentification runs at the
		// end of this method, so a result that arrives early still finds it.
		controller.initialize(settings, new GallazaController.AuthenticationListener()
		{
			@Override
			public void onAutentification(AuthentificationResult result)
			{
				Log.d(LOG_TAG, "AuthentificationResult " + result.toString());
				
				if(!locked)
				{
					locked = true;
					
					// CANCEL counts as cancellation and ERROR as failure. Any other result is
					// reported as success with an empty list.
					if("CANCEL".equals(result.toString()))
						form.onResultCancel();
					else if("ERROR".equals(result.toString()))
						form.onResultFail();
					else
						form.onResultSuccess(new ArrayList<>());
				}
			}
		});
		controller.startAutentification(context);
	}
}
