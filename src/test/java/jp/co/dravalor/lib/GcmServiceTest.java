/*
 * Tests GcmService under Robolectric. setUp starts the service the way the game does and creates
 * it from the intent that was started. push imitates a delivery broadcast carrying the sender
 * permission and then runs the main looper. The helpers read back the app's notice broadcasts and
 * its scheduled alarms. The tests follow one push through its rebroadcast, its delayed alarm and
 * the notification. They also check a push without the notification flag and a push sent after the
 * service is closed.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GcmServiceTest {
	private Application app;
	private UnityPlayerActivity activity;
	private ServiceController<GcmService> service;

	/** The game starts the service; Android creates it. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		GcmService.launchService(activity);
		// create runs onCreate, so the service is running before any test sends a push.
		service = Robolectric.buildService(GcmService.class, shadowOf(app).getNextStartedService()).create();
	}

	/** Google's push service delivering a push. */
	private void push(String notification, String message) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("notification", notification).putExtra("message", message);
		app.sendBroadcast(push, "com.google.android.c2dm.permission.SEND");
		// Idling the main looper lets the receivers handle the broadcast before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> pushNotices() {
		List<Intent> notices = new ArrayList<Intent>();
		// The list of broadcasts also holds the push itself, so only the PUSH_NOTICE action is
		// kept.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (GcmService.PUSH_NOTICE.equals(sent.getAction())) {
				notices.add(sent);
			}
		}
		return notices;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void aPushIsHandedOnAndItsNoticeShownLater() {
		// before and after bracket the push, so the alarm time can be checked without a fixed
		// clock.
		long before = System.currentTimeMillis();
		push("true", "hello");
		long after = System.currentTimeMillis();

		Intent notice = pushNotices().get(0);
		assertTrue(notice.hasCategory(app.getPackageName()));
		assertEquals(app.getPackageName(), notice.getPackage());
		assertEquals("hello", notice.getStringExtra("message"));
		assertEquals("true", notice.getStringExtra("notification"));

		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
		// The notice is expected 1500 ms after the push. For example, a push between 1000 and 1003
		// must give a trigger time between 2500 and 2503.
		assertTrue(alarm.triggerAtTime >= before + 1500 && alarm.triggerAtTime <= after + 1500);
		// Firing the alarm sends its broadcast, and idling lets the receiver post the
		// notification.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Dravalor", shadowOf(shown).getContentTitle());
		assertEquals("hello", shadowOf(shown).getContentText());
		// The expected icon is the app's drawable named app_icon, looked up by name.
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void aPushWithoutNotificationIsOnlyHandedOn() {
		// A missing notification extra still rebroadcasts the push but must schedule no alarm.
		push(null, "hello");
		assertEquals(1, pushNotices().size());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void afterCloseServiceNoPushIsReceived() {
		GcmService.closeService(activity);
		// closeService must have asked Android to stop the service, which shows up as a
		// stopped-service intent.
		assertNotNull(shadowOf(app).getNextStoppedService());
		// destroy runs the service's onDestroy, so its teardown is done before the next push
		// arrives.
		service.destroy();
		push("true", "hello");
		assertTrue(pushNotices().isEmpty());
	}
}
