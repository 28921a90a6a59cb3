/*
 * Static helpers for notification channels, a configuration's color mode and canvas clipping. The
 * two channel helpers need Android 8.0 or later, as their annotations state.
 */
package com.bribevia.zlogbook.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;

import androidx.annotation.RequiresApi;

public abstract class NotificationUtils
{
	public static void initCompat() {
	}
	@RequiresApi(Build.VERSION_CODES.O)
	public static NotificationChannel createSosChannel(String channelId) {
		// IMPORTANCE_HIGH lets notifications on this channel make sound and appear on screen.
		return new NotificationChannel(channelId, "SOS alert", NotificationManager.IMPORTANCE_HIGH);
	}
	@RequiresApi(Build.VERSION_CODES.O)
	public static void setChannelDescription(NotificationChannel notificationChannel) {
		notificationChannel.setDescription("This notification triggers permanently while the SOS is enabled");
	}

	public static void setColorMode(Configuration configuration, int colorMode) {
		configuration.colorMode = colorMode;
	}

	public static void clipCanvasOutRect(Canvas canvas, RectF rect) {
		canvas.clipOutRect(rect);
	}
}
