/*
 * Shows a notification at a set time. The constructor stores the title, text, icon and activity
 * name as extras on an intent addressed to the nested Receiver. send wraps that intent in a
 * broadcast PendingIntent and hands it to AlarmManager. When the alarm fires, Receiver reads the
 * same extras back and posts a notification that opens the named activity when tapped. Both sides
 * rely on the private extra keys, so a key changed on one side must change on both.
 */
package jp.co.dravalor.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 指定時刻に通知を表示するためのインテント。
 * AlarmManager から Receiver (マニフェストに宣言) へ届き、Receiver が通知を出します。
 */
public class LocalNoticeIntent extends Intent {

	public static final String TAG = "LocalNotice";

	private static final String EXTRA_APP_NAME = "jp.co.dravalor.lib.LocalNoticeIntent.APP_NAME";
	private static final String EXTRA_MESSAGE = "jp.co.dravalor.lib.LocalNoticeIntent.MESSAGE";
	private static final String EXTRA_ICON = "jp.co.dravalor.lib.LocalNoticeIntent.ICON";
	private static final String EXTRA_ACTIVITY = "jp.co.dravalor.lib.LocalNoticeIntent.ACTIVITY";

	/**
	 * @param appName 通知のタイトル
	 * @param message 通知の本文
	 * @param iconResId 通知のアイコンのリソースID
	 * @param activityName 通知をタップした際に開くアクティビティ名
	 * @param packageName パッケージ名
	 */
	public LocalNoticeIntent(String appName, CharSequence message, int iconResId, String activityName, String packageName) {
		// The explicit component sends the broadcast to Receiver in the given package. Receiver
		// later reuses that package for the activity it opens, so packageName must be the package
		// that holds the activity.
		setClassName(packageName, Receiver.class.getName());
		putExtra(EXTRA_APP_NAME, appName);
		putExtra(EXTRA_MESSAGE, message);
		putExtra(EXTRA_ICON, iconResId);
		putExtra(EXTRA_ACTIVITY, activityName);
	}

	/**
	 * 指定時刻に通知します。
	 * @param context コンテキスト
	 * @param time 通知する時刻 (Util.getAfterTime)
	 */
	public void send(Context context, long time) {
		Log.d(TAG, "send at " + time);
		// The request code is always 0, and extras don't count in intent matching. So every
		// LocalNoticeIntent maps to the same PendingIntent, and FLAG_UPDATE_CURRENT swaps in the
		// newest extras.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, this, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Because the PendingIntent is the same, AlarmManager cancels the earlier alarm, leaving
		// only the latest notice pending. RTC_WAKEUP reads time as wall-clock milliseconds, as
		// Util.getAfterTime returns, and wakes the device.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pending);
	}

	/** 時刻になったら通知を表示するレシーバー */
	public static class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive");
			// タップで開くアクティビティ
			Intent open = new Intent();
			// The package comes from the component the alarm intent was addressed to, which the
			// constructor set.
			open.setClassName(intent.getComponent().getPackageName(), intent.getStringExtra(EXTRA_ACTIVITY));
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification.Builder(context)
					.setContentTitle(intent.getStringExtra(EXTRA_APP_NAME))
					.setContentText(intent.getCharSequenceExtra(EXTRA_MESSAGE))
					.setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 means a new notice replaces one still on screen rather than adding
			// another.
			manager.notify(0, notification);
		}
	}
}
