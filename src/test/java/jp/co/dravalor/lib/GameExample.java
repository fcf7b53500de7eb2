package jp.co.dravalor.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieSyncManager;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: plays the game's part, under Robolectric as the Android host, with the stand-ins from stubs/
 * for Unity and Google Play, and prints what the game is told and the notice that a push shows.
 * Not one of the tests: run it with mvn -B test -Dtest=GameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		Activity game = UnityPlayer.currentActivity;
		CookieSyncManager.createInstance(game);

		// The web page over the game, with the player's session.
		WebViewPlugin webView = new WebViewPlugin();
		webView.Init("WebViewObject");
		idle();
		webView.LoadURL("https://www.game.example/news", "nkon_sid=player-session-1; path=/");
		webView.SetVisibility(true);
		webView.SetVisibility(false);

		// Google Play (the stand-in, where nothing is paid) with two products.
		BillingServiceStandIn googlePlay = new BillingServiceStandIn(game);
		googlePlay.addProduct("gem_10", "10 Gems", "A pouch of gems", "JPY 120", 120000000L, "JPY");
		googlePlay.addProduct("gem_50", "50 Gems", "A chest of gems", "JPY 480", 480000000L, "JPY");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), googlePlay);
		InAppBilling billing = new InAppBilling();
		billing.Init();
		idle();
		billing.getPurchaseItems("gem_10;gem_50");
		billing.startBuy("gem_10");
		Activity buy = Robolectric.buildActivity(InAppBilling.InAppBillingActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentSenderRequest buyScreen = shadowOf(buy).getLastIntentSenderRequest();
		shadowOf(buy).callOnActivityResult(buyScreen.requestCode, googlePlay.buyResultCode(), googlePlay.buyResultData());

		// Push: the service the game starts, then one push from Google's push service.
		GcmService.launchService(game);
		Robolectric.buildService(GcmService.class, shadowOf(app).getNextStartedService()).create();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("notification", "true").putExtra("message", "The spring event has begun!"),
				"com.google.android.c2dm.permission.SEND");
		idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		idle();

		for (String[] message : UnityPlayer.messages) {
			System.out.println("game is told: " + message[0] + " " + message[1] + " " + message[2]);
		}
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		System.out.println("notice: " + shadowOf(notice).getContentTitle() + ": " + shadowOf(notice).getContentText());
	}
}
