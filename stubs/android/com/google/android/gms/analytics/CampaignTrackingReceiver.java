// Stand-in for Google Analytics v4's install-campaign receiver (see GoogleAnalytics): keeps the
// last referrer it was handed.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    static String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            lastReferrer = intent.getStringExtra("referrer");
        }
    }
}
