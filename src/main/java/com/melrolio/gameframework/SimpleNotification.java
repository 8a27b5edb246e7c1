/*
 * Builds and posts a status-bar notification that reopens a stored activity when tapped. init()
 * keeps the icon, title resource and activity in static fields, and every new instance copies the
 * icon and resolves the title as it is constructed, so init() must run before any instance is
 * created. Setters then override values per instance before Notify() posts.
 */
package com.melrolio.gameframework;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melrolio.framework.util.MelrolioLog;

public class SimpleNotification {
	private static int mNotification_icon;
	private static int mNotification_title;
	private static Activity mNotification_activity;
	public static void init(int iconId, int titleId, Activity activity) {
		mNotification_icon = iconId;
		mNotification_title = titleId;
		mNotification_activity = activity;
	}

	private int id;
	public void setId(int id) {
		this.id = id;
	}
	private int icon = mNotification_icon;
	public void setIcon(int icon) {
		this.icon = icon;
	}
	private String title = GameFramework.getString(mNotification_title);
	public void setTitle(String title) {
		this.title = title;
	}
	private String message;
	public void setMessage(String message) {
		this.message = message;
	}
	private long when = System.currentTimeMillis();
	public void setWhen(long when) {
		this.when = when;
	}

	/**
	 * Sets the timestamp relative to now: a delay of 5000 gives a time five seconds ahead. setWhen
	 * and setDelay write the same field, so whichever runs last wins.
	 */
	public void setDelay(long delay) {
		when = delay + System.currentTimeMillis();
	}

	public void Notify() {
		Activity activity = mNotification_activity;
		// Without init() there is no context to reach the notification service, so nothing is
		// posted.
		if (activity == null) {
			MelrolioLog.e("call init() in java to init");
			return;
		}
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, message, when);
		Intent notificationIntent = new Intent(activity, activity.getClass());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(activity, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(activity, title, message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Posting again with the same id replaces the earlier notification.
		nm.notify(id, notification);
	}
}
