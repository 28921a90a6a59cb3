/*
 * Wraps a NotificationCompat.Builder with chained setters for text, color, icon and priority, then
 * posts the result under the id given to the constructor. The constructor sets the default
 * notification sound. setText with resource ids formats both strings with the device's isn, or
 * with "?" when there is no device or isn. show() builds the notification, registers a channel on
 * Android 8.0 and later, and then notifies. A maximum priority set before show() makes the
 * notification ongoing and not clearable.
 */
package com.bribevia.zlogbook.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.bribevia.zlogbook.bluetooth.BluetoothDeviceData;

public class NotificationBuilder
{
	private final Context context;
	private final int notificationId;
	private NotificationCompat.Builder builder;
	private String channelId;
	private final BluetoothDeviceData device;
	private boolean clearable = true;

	public NotificationBuilder(Context context, final String channelId, int notificationId) {
		this(context, channelId, notificationId, null);
	}

	public NotificationBuilder(Context context, final String channelId, int notificationId, BluetoothDeviceData device) {
		this.context = context;
		this.channelId = channelId;
		this.notificationId = notificationId;
		this.device = device;

		builder = new NotificationCompat.Builder(context, channelId);

		final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(defaultSoundUri);
	}
	public NotificationBuilder setText(String headline, String text) {
		builder.setContentTitle(headline);
		builder.setContentText(text);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(text);
		builder.setStyle(style);

		return this;
	}
	/**
	 * Both resources must take one format argument, because each is formatted with exactly one
	 * value.
	 */
	public NotificationBuilder setText(int headline, int text) {
		Resources res = context.getResources();
		String sHeadline;
		String sText;
		if (device != null && device.isn != null) {
			sHeadline = res.getString(headline, device.isn);
			sText = res.getString(text, device.isn);
		} else {
			sHeadline = res.getString(headline, "?");
			sText = res.getString(text, "?");
		}
		builder.setContentTitle(sHeadline);
		builder.setContentText(sText);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(sText);
		builder.setStyle(style);

		return this;
	}
	public NotificationBuilder setColor(int color) {
		builder.setColor(color);

		return this;
	}
	public NotificationBuilder setIcon(int iconId) {
		builder.setSmallIcon(iconId);

		return this;
	}
	public NotificationBuilder setPriority(int priority) {
		// Only PRIORITY_MAX makes the notification ongoing and adds FLAG_NO_CLEAR in show(). Any
		// other value leaves it clearable, so a later call with a lower priority undoes an earlier
		// MAX.
		this.clearable = priority != Notification.PRIORITY_MAX;
		if (!this.clearable) {
			builder.setOngoing(true);
		} else {
			builder.setOngoing(false);
		}
		builder.setPriority(priority);

		return this;
	}

	public void show() {

		show(false);
	}
	/**
	 * With silentOnDuplicate true, this returns without posting when one of the app's active
	 * notifications already has the same id. A repeated show then neither replaces that
	 * notification nor replays its sound.
	 */
	public void show(boolean silentOnDuplicate) {
		Notification notification = builder.build();
		if (!this.clearable) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
		}

		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// If the service is unavailable, nothing is posted and no error is raised.
		if (notificationManager != null) {
			if (silentOnDuplicate) {
				StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
				for (StatusBarNotification sbn : activeNotifications) {
					if (sbn.getId() == this.notificationId) {
						return;
					}
				}
			}
			// The channel is recreated on every show as the high-importance SOS channel, whatever
			// channelId names. Creating a channel with an existing id updates it rather than
			// adding a second one.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationUtils.initCompat();
				NotificationChannel notificationChannel = NotificationUtils.createSosChannel(channelId);
				NotificationUtils.setChannelDescription(notificationChannel);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			notificationManager.notify(this.notificationId, notification);
		}
	}
}
