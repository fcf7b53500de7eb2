/*
 * Bridges Unity to the Play in-app billing service through version 3 of its AIDL interface. Init
 * binds the service on the UI thread, and the connection callbacks keep the static mBillingService
 * set only while connected; every other operation checks it before calling. getPurchaseItems
 * queries product details and getOrderHistory pages through owned purchases and consumes them.
 * startBuy launches InAppBillingActivity, which reads m_productId, requests a buy intent and
 * reports the result. Results of item queries and purchases go to the Unity object _InAppPurchase
 * through UnitySendMessage, and the last method name and value are kept so sendMessageInfo can
 * repeat them.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; being static lets
	 * InAppBillingActivity reach it without a reference to this object.
	 */
	public static IInAppBillingService mBillingService = null;
	public static ServiceConnection mServiceConnection = null;
	/**
	 * Carries the product id from startBuy to InAppBillingActivity.onCreate, because the activity
	 * is started without extras.
	 */
	public static String m_productId = "";
	/**
	 * Together with mSendMessageValue, this holds the last method name and value sent to Unity;
	 * both are emptied at the start of each operation.
	 */
	public static String mSendMessageFunc = "";
	public static String mSendMessageValue = "";
	/**
	 * Created in Init, and used by getPurchaseItems and getOrderHistory, so Init must run first on
	 * the same object.
	 */
	public ArrayList<String> mOrderListed = null;
	
	/* 接続開始 */
	public void Init( )
	{
		 final Activity unityActivity = UnityPlayer.currentActivity;
		 
		// The Runnable runs later on the UI thread, so Init returns before binding and
		// mBillingService stays null until onServiceConnected fires.
		unityActivity.runOnUiThread(new Runnable(){
			@Override
		    public void run(){
				
				Log.d("Unity","Init");
				
				mSendMessageFunc = "";
				mSendMessageValue = "";
				mOrderListed = new ArrayList<String>();
				
				mServiceConnection = new ServiceConnection(){
					@Override
					public void onServiceConnected(ComponentName name, IBinder service){
						// 接続成功
						// システムから渡された service を AIDL の形式に変換して IInAppBillingService型の変数に格納
						mBillingService = IInAppBillingService.Stub.asInterface(service);
						Log.d("Unity","onServiceConnected");
					}
						
					@Override
					public void onServiceDisconnected(ComponentName name){
						//接続切断時の処理
						mBillingService = null;
						Log.d("Unity","onServiceDisconnected");
					}	
				};//ServiceConnection終わり
				
				// The intent names the billing package explicitly, and BIND_AUTO_CREATE starts the
				// service if needed; the stored connection is what Destroy unbinds.
				unityActivity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConnection, Context.BIND_AUTO_CREATE);
		    }//run終わり
		});//unityActivity終わり
	}
	
	/* 接続終了 */
	public void Destroy( ) {
		
		mSendMessageFunc = "";
		mSendMessageValue = "";
		Log.d("Unity","Destroy");
		Log.d("Unity","mServiceConnection:" + mServiceConnection);
		Log.d("Unity","currentActivity:" + UnityPlayer.currentActivity);
		
		// Unbinding is skipped when Init never built a connection or the Unity activity is gone.
		if (( mServiceConnection != null ) && ( UnityPlayer.currentActivity != null )) {
			Log.d("Unity","unbindService");
			UnityPlayer.currentActivity.unbindService(mServiceConnection);
		}
	}
	
	/* 購入可能アイテム情報取得 */
	public void getPurchaseItems(final String itemString )	{
		
		mSendMessageFunc = "";
		mSendMessageValue = "";
		
		// This runs on the calling thread, before the UI-thread work, and empties the list that
		// getOrderHistory accumulates into.
		mOrderListed.clear();
		
		final Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable(){
		    public void run(){
		    	
		    	Log.d("Unity","getPurchaseItems");
		    	
				Log.d("Unity","itemString:" + itemString);
		
				ArrayList<String> skuList = new ArrayList<String> ();
				// Ids are separated by semicolons, so "a;b" yields [a, b], while an empty string
				// yields a single empty id.
				String[] itemIds = itemString.split(";");
				int i;
				for(i=0;i<itemIds.length;i++){
					skuList.add(itemIds[i]);
					Log.d("Unity","itemId:" + itemIds[i]);
				}
		
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList); 
		
				if( mBillingService != null ) {
						try {
							// Uses API version 3, this package and the "inapp" type; on
							// RESPONSE_CODE 0 the bundle carries DETAILS_LIST as JSON strings.
							Bundle skuDetails = mBillingService.getSkuDetails(3, unityActivity.getPackageName(), "inapp", querySkus);
							Log.d("Unity","getPackageName():" + unityActivity.getPackageName());
							int response = skuDetails.getInt("RESPONSE_CODE");
							Log.d("Unity","response:" + response);
	            
							if (response == 0) {
								Log.d("Unity","BILLING_RESPONSE_RESULT_OK");
								  
								ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
								Log.d("Unity","count:" + responseList.size());
	              
								boolean first = true;
								String data = "";
								// Each entry must hold all seven fields read below; otherwise a
								// JSONException abandons the whole list and Unity receives
								// json_error.
								for (String thisResponse : responseList) {
									
									JSONObject object = new JSONObject(thisResponse);
									String productId = object.getString("productId");		// アイテム名
									String type = object.getString("type");					// アイテムタイプ
									String price = object.getString("price");				// 価格（通貨記号付表示）
									String price_amount_micros  = object.getString("price_amount_micros");	// 価格（マイクロ単位）
									String price_currency_code = object.getString("price_currency_code");		
									String title = object.getString("title");				// アイテムタイトル
									String description = object.getString("description");	// アイテム説明   
									
									Log.d("Unity","productId:" + productId);                
									Log.d("Unity","title:" + title);
									Log.d("Unity","description:" + description);
									Log.d("Unity","price:" + price);
									Log.d("Unity","price_amount_micros:" + price_amount_micros);
									Log.d("Unity","price_currency_code:" + price_currency_code);
									
		        
									// Each item adds five fields, and items are joined by the same
									// semicolon, so two items give ten fields:
									// id;title;description;price;micros;id;title;description;price;micros.
									if(!first) data += ";";
									data += productId;
									data += ";";
									data += title;
									data += ";";
									data += description;
									data += ";";
									data += price;
									data += ";";
									data += price_amount_micros;
	            
									first = false;
								}
	        	  
								// An OK response whose list is empty is still reported to Unity as
								// a service error.
								if( responseList.size() > 0 ) {
									setLogAndSendMessage("BILLING_RESPONSE_OK",data, true);
								} else {
									setLogAndSendMessage("BILLING_SERVICE_ERROR","List_size_none",true);
								}
							} else {
								// Sends _onBILLING_RESPONSE_NG with the numeric response code as
								// the value.
								setRequestCodeErrorLogAndSendMessage("BILLING_RESPONSE_NG","",response,true);
							}

						} catch (RemoteException e) {
							setLogAndSendMessage("BILLING_SERVICE_ERROR","remote_error",true);
							e.printStackTrace();
						} catch (JSONException e) {
							setLogAndSendMessage("BILLING_SERVICE_ERROR","json_error",true);
							e.printStackTrace();
						}
				} else {
						setLogAndSendMessage("BILLING_SERVICE_ERROR","service_error",true);
				}
		    }//run終わり
		});//unityActivity終わり
	}
	
	/**
	 * Collects the purchase JSON of owned in-app items page by page into mOrderListed, and after
	 * the last page consumes each collected purchase; outcomes are only logged, not sent to Unity.
	 */
	public void getOrderHistory(final String token) {
		
		mSendMessageFunc = "";
		mSendMessageValue = "";
		
		final Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable(){
		    public void run(){
		    	
		    	Log.d("Unity","getOrderHistory");
		    	 String continuationToken = null;

		    	 if( mBillingService != null ) {
		    		 try{
		    			 // token is the previous page's continuation token; null requests the
		    			 // first page.
		    			 Bundle ownedItems = mBillingService.getPurchases(3, unityActivity.getPackageName(), "inapp", token);
		    		    
		    			 int response = ownedItems.getInt("RESPONSE_CODE");
		    			 Log.d("Unity","response:" + response);

		    			 if (response == 0) {
		    				 ArrayList<String> ownedSkus =
		    						 ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    					ArrayList<String>  purchaseDataList =
		    							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    					// A non-null token means more purchases remain on another page.
		    					continuationToken = 
		    						ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		    					Log.d("Unity","continuationToken:" + continuationToken);
		            
		    					Log.d("Unity","purchaseDataList.size():" + purchaseDataList.size());
		    					for (int i = 0; i < purchaseDataList.size(); ++i) {
		    						String purchaseData = purchaseDataList.get(i);
		    						Log.d("Unity","purchaseData:" + purchaseData);
		    						// The item list and the data list are read as parallel, with
		    						// index i in both describing the same purchase.
		    						String sku = ownedSkus.get(i);
		    						Log.d("Unity","sku:" + sku);
		        				
		    						mOrderListed.add(purchaseData);
		    					}
		            
		    					if (continuationToken != null) {
		    						// Calls itself with the new token, which posts another
		    						// Runnable; mOrderListed keeps growing across pages until the
		    						// final page consumes the items and clears it.
		    						getOrderHistory(continuationToken);
		    					} else {
		    						String orderId = "";
            	   		    
		    						for(int i = 0; i < mOrderListed.size(); i++) {
		    							String orderData = mOrderListed.get(i);
		    							JSONObject obj = new JSONObject(orderData);
            	   			  
		    							orderId = obj.getString("orderId");
		    							String productId = obj.getString("productId");
		    							String purchaseState = obj.getString("purchaseState");
		    							String purchaseToken = obj.getString("purchaseToken");
		    							
										Log.d("Unity","orderId:" + obj.getString("orderId"));
										Log.d("Unity","productId:" + obj.getString("productId"));
										Log.d("Unity","purchaseState:" + obj.getString("purchaseState"));
										Log.d("Unity","purchaseToken:" + obj.getString("purchaseToken"));	

            	   			  
		    							// Consuming by purchase token lets the item be bought
		    							// again; a non-zero result is only logged and the loop
		    							// goes on to the next entry.
		    							int result = mBillingService.consumePurchase(3, unityActivity.getPackageName(), purchaseToken);            	   
	   			  
		    							if( result == 0 ) {
		    								Log.d("Unity","OK coms");
		    							} else {
											Log.d("Unity","error response");
		    							}
		    						}
		    						// The list is cleared only after every entry is processed; an
		    						// exception part way through leaves the entries in the list.
		    						mOrderListed.clear();
		    					}
		    			 } else {
							 Log.d("Unity","error response");
		    			 }
		    		 } catch (RemoteException e) {
						 Log.d("Unity","error RemoteException");
		    			 e.printStackTrace();
		    		 } catch (JSONException e) {
						 Log.d("Unity","error JSONException");
		    			 e.printStackTrace();
		    		}
		    	 } else {
		    		 Log.d("Unity","none service");
		    	 }
				    	   
		    }//run終わり
		});//unityActivity終わり
	}
	
	/* 購入処理 */
	public void startBuy(String productId)	{
		
		mSendMessageFunc = "";
		mSendMessageValue = "";
		
		m_productId = productId;
		final Activity unityActivity = UnityPlayer.currentActivity;
		unityActivity.runOnUiThread(new Runnable(){
		    public void run(){
		    	Log.d("Unity","begin startBuy");
		    	
		    	// The application context is not an Activity, so the else branch runs and adds
		    	// FLAG_ACTIVITY_NEW_TASK, which starting an activity from it requires.
		    	Context con = unityActivity.getApplicationContext();   
		    	Intent intent = new Intent(con, InAppBillingActivity.class);

				 if (con instanceof Activity) {
					Log.d("Unity","instanceof");
					Activity activity = (Activity) con;
					activity.startActivity(intent);
				}else {
					Log.d("Unity","not instanceof");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Log.d("Unity","setFlags");
					con.startActivity(intent);
					Log.d("Unity","startActivity");
				}			
		    }
		});
	}
	
	/**
	 * The name is prefixed with _on, so log BILLING_RESPONSE_OK is sent as _onBILLING_RESPONSE_OK.
	 */
	public static void setLogAndSendMessage(String log, String value, boolean impFlag) {
		Log.d("Unity",log);
		setSendMessage("_on" + log,value, impFlag);
	}
	
	public static void setSendMessage(String sendMessage, String value, boolean impFlag) {
		
		Log.d("Unity",sendMessage);

		// Recorded before sending, so sendMessageInfo can replay exactly this call.
		mSendMessageFunc = sendMessage;
		mSendMessageValue = value;
		
		UnityPlayer.UnitySendMessage("_InAppPurchase", sendMessage , value);
	}
	
	/**
	 * Resends the last recorded message; right after an operation resets the fields, both name and
	 * value are empty strings.
	 */
	public static void sendMessageInfo() {
		Log.d("Unity","sendMessageInfo::" + mSendMessageFunc + ":" + mSendMessageValue);
		UnityPlayer.UnitySendMessage("_InAppPurchase", mSendMessageFunc , mSendMessageValue);
	}
	
	/**
	 * Appends the suffix to the name and sends the response code as text, so (BILLING_RESPONSE_NG,
	 * _BUY, 7) sends _onBILLING_RESPONSE_NG_BUY with value 7.
	 */
	public static void setRequestCodeErrorLogAndSendMessage(String errorFunc, String addFunctionStr, int responseCode, boolean impFlag) {
		String errorLog = errorFunc;
		errorLog += addFunctionStr;
		setLogAndSendMessage(errorLog,String.valueOf(responseCode), impFlag);
	}

	
	/**
	 * Activity that performs a single purchase: onCreate starts the buy flow, onActivityResult
	 * reports the outcome and finishes, and onDestroy checks whether a result was recorded.
	 */
	public static class  InAppBillingActivity extends Activity {
		
		Intent intent = getIntent();
		
		@Override
		protected void onCreate(Bundle savedInstanceState){
			Log.d("Unity","InAppBillingActivity onCreate");
			super.onCreate(savedInstanceState);			    	
			
			String productId = InAppBilling.m_productId;
			Log.d("Unity","onCreate productId:" + productId);

			// Emptied so the check in onDestroy concerns only messages sent during this activity.
			mSendMessageFunc = "";
			mSendMessageValue = "";
					
			buy(productId);
		}
	
		@Override
		protected void onStart() {
			Log.d("Unity","InAppBillingActivity onStart");
			super.onStart();
		}

		@Override
		protected void onResume() {
			Log.d("Unity","InAppBillingActivity onResume");
			super.onResume();
		}

		@Override
		protected void onPause() {
			Log.d("Unity","InAppBillingActivity onPause");
			super.onPause();
		}

		@Override
		protected void onRestart() {
			Log.d("Unity","InAppBillingActivity onRestart");
			super.onRestart();
		}

		@Override
		protected void onStop() {
			Log.d("Unity","InAppBillingActivity onStop");
			super.onStop();
		}
	   
		@Override
		protected void onDestroy() {			    	
			Log.d("Unity","InAppBillingActivity onDestroy");

			//クラッシュ等でインテントを受け取らずにアクティビティが終了した場合は、ここでエラーを通知
			//Unityは失敗とみなす。
			if((mSendMessageFunc == "") || (mSendMessageValue == "")){
				Log.d("Unity","InAppBillingActivity activity_error");
				setLogAndSendMessage("BILLING_ACTIVITY_DESTROY_ERROR","activity_error",false);
			}
			super.onDestroy();
		}
		
		/* 購入処理 */
		public void buy(String productId) {
			Log.d("Unity","buy");
			
			String developerPayload = "";
			Log.d("Unity","productId:" + productId);

			IInAppBillingService billingService = mBillingService;
			if( billingService != null ) {
				Log.d("Unity","billingService OK");
				try{		

	        	   	// The developer payload is empty; RESPONSE_CODE 0 means BUY_INTENT holds a
	        	   	// PendingIntent for the purchase screen.
	        	   	Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productId, "inapp", developerPayload);
	            	   int response = buyIntentBundle.getInt("RESPONSE_CODE");

	            	   //レスポンス確認
	            	   Log.d("Unity","response:" + response);
	            	   if( response == 0 ) {
	            		   Log.d("Unity","BILLING_RESPONSE_RESULT_OK");
	            		   PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

						   Log.d("Unity","startIntentSenderForResult");
	            		   // 1001 is the request code onActivityResult checks, and the activity
	            		   // stays open until that result arrives.
	            		   startIntentSenderForResult(pendingIntent.getIntentSender(),1001,new Intent(),0,0,0);
	            	   } else {
	            		   InAppBilling.setRequestCodeErrorLogAndSendMessage("BILLING_RESPONSE_NG","_BUY",response, false);
	    	    		   // Each failure path reports to Unity first and then finishes the
	    	    		   // activity.
	    	    		   finish();
	            	   }			
				 }catch (RemoteException e ) {
					 //リモート通信エラー
					 setLogAndSendMessage("BILLING_SERVICE_ERROR_BUY","remote_error",false);
					 e.printStackTrace();
					 finish();
					 
				 }catch (IntentSender.SendIntentException e) {
					 //IntentSenderエラー
					 setLogAndSendMessage("BILLING_SERVICE_ERROR_BUY","send_error",false);
					 e.printStackTrace();
					 finish();
				 
				 }
			} else {
				setLogAndSendMessage("BILLING_SERVICE_ERROR_BUY","service_error",false);
				finish();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				//インテントキャンセル時,正常終了時共にここが呼ばれる、インテントのキャンセルは失敗とみなす
				//他のonActivityResultと対処が違うので注意
				Log.d("Unity","InAppBillingActivity onActivityResult");
				Log.d("Unity","requestCode:" + requestCode);
				Log.d("Unity","resultCode:" + resultCode);
				
				String purchaseData = null;
				String dataSignature = null;
				// The code comes from the returned intent's extras; the purchase data and
				// signature extras are null when absent.
				int responseCode = data.getExtras().getInt("RESPONSE_CODE");
				purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				Log.d("Unity","RESPONSE_CODE:" + responseCode);
				Log.d("Unity","INAPP_PURCHASE_DATA:" + purchaseData);
				Log.d("Unity","INAPP_DATA_SIGNATURE:" + dataSignature);
				
				if(requestCode == 1001) {
					if (resultCode == RESULT_OK) {
						// 購入成功
						if (responseCode == 0) {
							// Nulls become empty strings so the receipt always has the form
							// data;signature, and with both missing it is just ";".
							if( purchaseData == null ) {
								purchaseData = "";
							}
							if( dataSignature == null ) {
								dataSignature = "";
							}
	            		   
							String receipt = purchaseData + ";" + dataSignature;
							PrintWriter writer;
							try {
									// MODE_PRIVATE replaces any earlier receipt in the app's
									// private file _InAppPurchase.
									OutputStream out = openFileOutput("_InAppPurchase", MODE_PRIVATE);
									writer = new PrintWriter( new OutputStreamWriter( out, "UTF-8" ) );
									Log.d("Unity","receipt:" + receipt);
									writer.append( receipt );
									// Closing flushes the UTF-8 writer; failures to open the file
									// are only logged.
									writer.close();
									
									String dir = System.getProperty("user.dir");
									Log.d("Unity","writer OK");
									Log.d("Unity","user.dir:" + dir);
								} catch (FileNotFoundException e1) {
									e1.printStackTrace();
									Log.d("Unity","BILLING_FILE_NOT_FOUND");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
									Log.d("Unity","BILLING_UNSUPPORT_ENCODE");
								}
	
								// The same receipt text is sent to Unity whether or not the file
								// write succeeded.
								InAppBilling.setLogAndSendMessage("BILLING_RESPONSE_OK_CONS",receipt, false);
								finish();
						} else {
							//レスポンス異常
	            		   setRequestCodeErrorLogAndSendMessage("BILLING_RESPONSE_NG","_RES",responseCode, false);
	   			    		   finish();
						}
					} else if(resultCode == RESULT_CANCELED) {
						//キャンセルされた場合
						setLogAndSendMessage("BILLING_SERVICE_ERROR_RES","result_cancel_error:" + resultCode,false);
	    		    	   finish();
					} else {
						//その他の問題
						setLogAndSendMessage("BILLING_SERVICE_ERROR_RES","result_else_error:" + resultCode,false);
	    		    	   finish();
					}
				} else {
						//リクエストが不明な場合(土台的に処理はされないが一応考慮)
						setLogAndSendMessage("BILLING_SERVICE_ERROR_RES","result_none_error:" + requestCode,false);
	    		    	   finish();
				}
			}
	 }
	
	
}
