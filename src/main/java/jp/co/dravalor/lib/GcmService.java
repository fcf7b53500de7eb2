/*
 * Runs a started service that, while alive, holds a receiver registered at runtime for
 * push-message broadcasts addressed to this package. launchService and closeService start and stop
 * it from any context. Each received message's extras are logged. When the "notification" extra
 * parses as true, the extras are also turned into a delayed local notification. Then they are
 * rebroadcast under the PUSH_NOTICE action, limited to this package, for the Unity side to handle.
 * The receiver is created and registered in onCreate and unregistered in onDestroy, so it exists
 * only between those two calls.
 */
package jp.co.dravalor.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Set;

public class GcmService extends Service {

	//デバッグ用タグ
	public static final String TAG = "GCM(プッシュ通知)サービス";
	
	/** プッシュ通知Receive */
	public WakefulBroadcastReceiver receiver;
	
	/** 許可許可設定 */
	private static final String RECEIVER_PERMISSION = "com.google.android.c2dm.permission.SEND";
	
	/** インテントフィルター */
	private static final String RECEIVER_INTENT_FILTER = "com.google.android.c2dm.intent.RECEIVE";
	
	/** このアプリ(Unity側)にインテントでプッシュ通知のペイロードを渡す場合のアクション名 */
	public static final String PUSH_NOTICE = "jp.co.dravalor.lib.GcmService.PUSH_NOTICE";
	
	public static final String PACKAGE_NAME = "jp.co.dravalor.lib.GcmService.PACKAGE_NAME";

	/** デフォルトコンストラクタ */
	public GcmService() {
		Log.d(TAG, "constract GcmService");
	}

	/**
	 * プッシュ通知を受け取るサービスを起動します。
	 * @param context Activityコンテキスト
	 */
	static public void launchService(Context context) {
		Log.d(TAG, "launchService");
		Intent intent = new Intent(context, GcmService.class);
		// Starting a service that is already running does not create a second instance, so
		// onCreate, and with it the receiver registration, runs once per instance.
		context.startService(intent);
	}
	
	/**
	 * プッシュ通知を受け取るサービスを終了します。
	 * @param context Activityコンテキスト
	 */
	static public void closeService(Context context) {
		Log.d(TAG, "closeService");
		Intent intent = new Intent(context, GcmService.class);
		// Stopping leads to onDestroy, which unregisters the receiver; no push broadcasts reach
		// this code again until launchService runs.
		context.stopService(intent);
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate GcmService");
		super.onCreate();
		
		// プッシュ通知に設定されているインテントフィルタをセットする。
		IntentFilter iFilter = new IntentFilter(RECEIVER_INTENT_FILTER);
		// The category is the app's own package name, so only broadcasts carrying that category
		// match this filter.
		iFilter.addCategory(getPackageName());
		
		// プッシュ通知受信用レシーバーの生成
		receiver = new WakefulBroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "プッシュ通知受信しました");
				// ブロードキャストに通知されたエクストラ情報を覗いてみる。
				Bundle extras = intent.getExtras();

				printLog(extras);
				
				//プッシュ通知が通知時に保持している extra 値から通知判定をしている。 
				if (Boolean.parseBoolean(extras.getString("notification"))) {
					Log.d(TAG, "showNotice");
					try {
						// A NameNotFoundException from the package lookups is only printed, so the
						// rebroadcast below still happens.
						showNotice(extras, context);

					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				
				// プッシュ通知が提供するデータ(extra値)を PUSH_NOTICE というインテントでブロードキャストに流す。
				// (Unity側で処理させるため)
				Intent in = new Intent(PUSH_NOTICE);
				// Both the category and the target package are this app, so the rebroadcast is
				// delivered only inside this package.
				in.addCategory(getPackageName());
				in.setPackage(getPackageName());
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Every received extra, including notification and message, is copied into the
				// outgoing intent.
				in.putExtras(extras);
				
				Log.d(TAG, "プッシュ通知ブロードキャスト");
				sendBroadcast(in);
		
				Log.d("Unity", "onReceive 終わり");
			}
			
		};

		// Passing the permission means only senders holding it can deliver to this receiver; the
		// null scheduler makes onReceive run on the main thread.
		registerReceiver(receiver, iFilter, RECEIVER_PERMISSION, null);

	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Returning null means no client can bind; the service works only as a started service.
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// This pairs with the registration in onCreate, which sets receiver.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * このアプリの先頭のアクティビティ名を取得します。
	 * @param context コンテキスト
	 * @return アクティビティ名
	 * @throws NameNotFoundException 
	 */
	private String getActivityName(Context context) throws NameNotFoundException {
		PackageManager pManager = context.getPackageManager();
		PackageInfo pInfo = pManager.getPackageInfo(
				context.getPackageName(),
				PackageManager.GET_ACTIVITIES
			);
		// GET_ACTIVITIES fills the activities array, and the first declared activity is the one
		// taken.
		return pInfo.activities[0].name ;
	}
	
	/**
	 * アプリ名を取得します。
	 * @param context コンテキスト
	 * @return アプリ名
	 * @throws NameNotFoundException 
	 */
	private String getApplicationTitleName(Context context) throws NameNotFoundException {
		PackageManager pManager = context.getPackageManager();
		ApplicationInfo appInfo = pManager.getApplicationInfo(context.getPackageName(), 0);
		// getApplicationLabel returns a CharSequence, which is cast to String here.
		String name = (String)pManager.getApplicationLabel(appInfo);
		return name;
	}
	
	/**
	 * プッシュを受信して、あとから通知を行います。
	 * @param extras 受信したプッシュメッセージ
	 * @param context コンテキスト
	 * @throws NameNotFoundException 
	 */
	private void showNotice(Bundle extras, Context context) throws NameNotFoundException {
		Log.d(TAG, "show notice");
		
		String packageName = context.getPackageName();
		Log.d(TAG, "packageName:" + packageName);
		String activity = getActivityName(context);
		String appName = getApplicationTitleName(context);
	    // getIdentifier returns 0 when this package has no drawable named app_icon.
	    int resId = context.getResources().getIdentifier("app_icon", "drawable", packageName);
		//	^今現在のアプリのリソースを検索して引っ張ってきている
	    
		LocalNoticeIntent intent = new LocalNoticeIntent(
				appName,                            // 通知バーに表示する文字列
				extras.getCharSequence("message"),  // 本文(受信したインテントから取得)
				resId,                              // 通知に表示するアイコンのリソースID
				activity,                           // 通知を受けた際に開くアクティビティー
				packageName                         // パッケージ名
			);
		
		Log.d(TAG, "LocalNoticeIntent ok");
		
		/* 通知開始 */
		intent.send(getBaseContext(), Util.getAfterTime(1500));
		Log.d(TAG, "intent.send ok");
		
	}
	
	/**
	 * 受信したプッシュメッセージの内容をログ出力します。
	 * @param extras 受信したプッシュメッセージ
	 */
	private void printLog(Bundle extras) {
		Set<String> keySet = extras.keySet();
		for (String key : keySet) {
			// getString is used for every key, so a value stored under another type is logged as
			// null.
			Log.d(TAG, key + " : " + extras.getString(key));
		}
	}
}
