package com.ralnorel.bet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer broadcast and stores its utm_source in preferences. It then always
 * hands the intent on to CampaignTrackingReceiver.
 */
public class CustomReferrerReceiver extends BroadcastReceiver
{
	/**
	 * Static, so it holds the last raw referrer for the life of the process.
	 */
	public static String m_strReferrerId	= null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start by pulling out the extras from the intent
		if(intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// This intent may or may not have the referral extra, so guard against that first
				Object objReferral = extras.get("referrer");
				if(objReferral != null)
				{
					m_strReferrerId = objReferral.toString();
					if(m_strReferrerId != null)
					{
						// Parse the referrer string into a key/value map
						Map<String, String> referralParams = new HashMap<String, String>();

						String[] params = m_strReferrerId.split("&");
						for (String param : params)
						{
							// this may still have encoded values in it
							String[] fields = param.split("=");
							if (fields.length > 1)
								referralParams.put(fields[0], fields[1]);
						}
						String source = referralParams.get("utm_source");

						if(source!=null){
							SharedPreferences.Editor editor = context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit();
							editor.putString("REFERRER_ID_PREFERENCE", source);
							// commit writes synchronously, so the value is stored before onReceive
							// returns.
							editor.commit();
                        }

					}
				}
			}
		}

		// Runs even when the intent, extras or referrer are missing.
		CampaignTrackingReceiver r = new CampaignTrackingReceiver();
		r.onReceive(context, intent);
	}
}
