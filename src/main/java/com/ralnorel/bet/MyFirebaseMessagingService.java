package com.ralnorel.bet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	
	static final String LOG_TAG = "MessagingService";
	public static final String ID = "notifications"; // The id of the channel.
	public static final String NAME = "FCM Notifications"; // The user-visible name of the channel.
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// Only whether a token exists is logged, never its value.
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(LOG_TAG, "Refreshed token: " + (refreshedToken != null ? "received" : "null"));
	}

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		Map<String, String> data = message.getData();
		String payload_message = data.get("message");
		// Only the data payload is read. The title defaults to the app name, and the tag defaults
		// to the title unless msg_id is present.
		if(!data.isEmpty()) {
			String title = getString(R.string.app_name), text="", tag;
			if (data.containsKey("title"))
				title = data.get("title");
			if (data.containsKey("text"))
				text = data.get("text");
			tag = title;
			if (data.get("msg_id") != null)
				tag = data.get("msg_id");

			if(!title.isEmpty() || !text.isEmpty()) {
				sendNotification(title, text, tag, Utils.fromMap(data).toString());
			}
		}
	}


	// Create the NotificationChannel, but only on API 26+ because
	// the NotificationChannel class is new and not in the support library
	public static void createNotificationChannel(NotificationManager notificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(ID, NAME, importance);
			channel.enableVibration( true);
			channel.setVibrationPattern(new long[]{0});
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	private void sendNotification(String title, String message, String tag, String link_property) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, Main.class);
		notificationIntent.putExtra("EXTRA_LINK_PROPERTY", link_property);
		// A request code taken from the current time, modulo Integer.MAX_VALUE, keeps each
		// PendingIntent distinct, so its link extra is not replaced by an earlier one's.
		// The app targets Android 14, where a PendingIntent must say whether it is mutable.
		PendingIntent contentIntent = PendingIntent.getActivity(this, (int)(System.currentTimeMillis() % Integer.MAX_VALUE), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message);
		// On API 26 and above the channel must exist before notify. Recreating an existing channel
		// keeps the user's settings for it.
		createNotificationChannel(mNotificationManager);
		// Add the channel to the builder
		builder.setChannelId(ID);

		builder.setContentIntent(contentIntent);
		// With the id fixed at 1, a later notification with the same tag replaces the earlier one.
		mNotificationManager.notify(tag, 1, builder.build());
	}
}
