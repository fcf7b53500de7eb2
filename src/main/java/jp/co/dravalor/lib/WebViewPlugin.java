/*
 * Bridges a Unity game to an Android WebView. Init builds a WebView inside a full-screen
 * FrameLayout that every instance shares, and the capitalized methods load pages, run script,
 * move, show, hide and destroy it, posting their view work to the UI thread. A session cookie
 * flows both ways: LoadURL writes the session string from Unity into the WebView cookie store, and
 * hiding the view reads the session cookie back and sends it to Unity through UnitySendMessage.
 * setKeyState turns characters typed in Unity into Android key events, and a layout listener
 * reports soft keyboard visibility to the Unity object named in Init.
 */
package jp.co.dravalor.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Each instance owns one WebView and one layout listener, but all instances add their WebViews to
 * the single static layout. Init must have run before LoadURL, LoadHtmlStr, EvaluateJS,
 * SetMargins, SetVisibility or setKeyState, and none of them may run after Destroy, because they
 * use mWebView without a null check.
 */
public class WebViewPlugin {
    /**
     * Null until Init's UI runnable has run, and set back to null by Destroy.
     */
    private WebView mWebView;
    private UnityPlayer mUnityPlayer;
    /**
     * Set by LoadURL and LoadHtmlStr; every cookie read and write here, and the background POST,
     * use it as the cookie URL.
     */
    public String mUrl = "";

    // プログレスダイアログ
    private ProgressDialog loading;
    private long mDownTime;
    /**
     * Replaced with a new client on every LoadURL.
     */
    private DefaultHttpClient mHttpClient;
    /**
     * Kept so a later Init or Destroy can unregister the same listener object it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Cookie string written into the WebView by httpClient2WebView; it comes from Unity in
     * LoadURL, or is rebuilt by setCookieSessionId as the matched entry plus "; path=/".
     */
    private String mSessionId = "";
    /**
     * The cookie name followed by "=", searched for as a substring inside each cookie entry.
     */
    public String COOKIE_DOMAIN = "nkon_sid=";

    /**
     * Static, so it is created by the first Init and reused by every later one; Destroy removes
     * only the WebView, and the layout stays in the activity.
     */
    private static FrameLayout layout = null;

    // 初期化
    public void Init(final String gameObject) {
        // アクティビティを取得
        final Activity activity = UnityPlayer.currentActivity;

        // WebViewの作成
        activity.runOnUiThread(new Runnable() {
            // Runs on the UI thread, so when Init is called from another thread mWebView is
            // assigned some time after Init returns.
            public void run() {

                //---Webview生成
                mWebView = new WebView(activity);
                // Starts hidden; only SetVisibility(true) shows it.
                mWebView.setVisibility(View.GONE);
                mWebView.setFocusable(true);
                mWebView.setFocusableInTouchMode(true);

                // Only the first Init anywhere creates and attaches the container, so repeated
                // Inits never stack extra full-screen layouts over the activity.
                if (layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView(layout, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                            FrameLayout.LayoutParams.FILL_PARENT));
                    layout.setFocusable(true);
                    layout.setFocusableInTouchMode(true);
                }

                // Fills the container with no gravity; SetMargins later swaps in new params with
                // margins to inset the view.
                layout.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));

                //---WebViewにクライアントを設定
                mWebView.setWebChromeClient(new WebChromeClient() {
                    // JavaScriptのコンソール出力をログに出す
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        Log.d("Webview", cm.message());
                        // Returning true marks the console message as handled after it has been
                        // written to the log.
                        return true;
                    }
                });
                mWebView.setWebViewClient(new WebViewClient() {
                    //WebViewで、Web内のリンクをクリックした時
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        //公式以外なら外部で開く。

                        if (isOfficialUrl(url)) {
                            // Returning false lets the WebView navigate to the link itself.
                            return false;
                        } else {
                            // Links that fail isOfficialUrl go to whichever app handles
                            // ACTION_VIEW for that URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(intent);
                            // Returning true stops the WebView from also loading the link.
                            return true;
                        }

                    }
                });

                // WebViewの設定
                WebSettings settings = mWebView.getSettings();
                settings.setSupportZoom(false);
                settings.setJavaScriptEnabled(true);
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                // Pages are always fetched from the network rather than from the HTTP cache.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                // getDir creates the private directory if it does not exist; its path becomes the
                // WebView database location.
                String cacheDir = mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
                settings.setDatabaseEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabasePath(cacheDir);
            }
        });

        // キーボードの表示状態を監視してUnityへ通知する
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        // Drops any listener an earlier Init of this instance added, so repeated Inits leave only
        // one listener reporting.
        activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        // Unlike the WebView setup, the listener is registered on the calling thread, not inside
        // the runOnUiThread block.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenHeight;
                Rect r = new Rect();
                // The visible display frame excludes the part covered by the soft keyboard, so its
                // height shrinks while the keyboard is up.
                activityRootView.getWindowVisibleDisplayFrame(r);
                WindowManager wm = activity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                // Display.getSize only exists from HONEYCOMB_MR2; older releases use the
                // deprecated getHeight.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                    screenHeight = display.getHeight();
                } else {
                    Point size = new Point();
                    display.getSize(size);
                    screenHeight = size.y;
                }
                // Example: root height 1920 and visible frame from 0 to 900 give heightDiff 1020,
                // which exceeds 1920 / 3 = 640, so "true" is sent; a 1920 root with a 1850-high
                // frame gives 70 and sends "false".
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                // A third of the screen height is the threshold that separates the keyboard from
                // smaller insets such as system bars; the message is sent on every layout pass,
                // not only when the state changes.
                if (heightDiff > screenHeight / 3) {
                    //キーボード表示時
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "true");
                } else {
                    //キーボード非表示時
                    UnityPlayer.UnitySendMessage(gameObject, "SetKeyboardVisible", "false");
                }
            }
        });

    }

    // 公式サイトのURLかどうか
    private static boolean isOfficialUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getEncodedPath();
        // Scheme and host compare without regard to case, and the host must match exactly, so
        // subdomains fail.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "www.game.example".equalsIgnoreCase(uri.getEncodedAuthority())
                && path != null && path.startsWith("/");
    }

    // 破棄
    public void Destroy() {
        // Cleanup runs on the UI thread, queued after any view work posted earlier.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The null check means a second Destroy, or one before Init's runnable ran, does
                // nothing.
                if (mWebView != null) {
                    layout.removeView(mWebView);
                    // Unregisters the keyboard listener so it stops sending messages for a view
                    // that no longer exists.
                    activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                    // The view is detached from the layout before destroy, and the field is
                    // cleared so later cookie and visibility calls see no view.
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        });
    }

    // URLの読み込み
    public void LoadURL(final String url, final String sessionId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // mUrl and mSessionId must be set before httpClient2WebView, which reads both to
                // write the cookie.
                mUrl = url;
                mSessionId = sessionId;
                // A fresh client is made on every load, so any cookies from an earlier client are
                // dropped.
                mHttpClient = new DefaultHttpClient();
                httpClient2WebView(mHttpClient);
                // Loads only after the cookie has been written, so the first request for the page
                // carries the session.
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * リクエストしているセッションIDをWebViewにセットする
     *
     * @param httpClient
     */
    public void httpClient2WebView(DefaultHttpClient httpClient) {
        // Copies the stored session id into the WebView cookie jar for mUrl.
        // Cookie set
        CookieManager.getInstance().setCookie(mUrl, mSessionId);
        // CookieSyncManager.getInstance requires that CookieSyncManager.createInstance has been
        // called beforehand.
        CookieSyncManager.getInstance().sync();

    }

    // webView2HttpClient (webView_cookieをhttpClientへセットする）
    public void webView2HttpClient(DefaultHttpClient httpClient) {
        // Reads the WebView cookies for mUrl as a single "name=value; name=value" string, or null
        // when there are none.
        String cookie = CookieManager.getInstance().getCookie(mUrl);

        if (cookie != null) {
            // Example: "nkon_sid=abc; lang=ja" splits into "nkon_sid=abc" and " lang=ja"; trim
            // removes the leading space before splitting on "=".
            String[] entries = cookie.split(";");
            for (String entry : entries) {
                String[] pair = entry.trim().split("=");
                String key = pair[0];
                // An entry with no "=" gets an empty value instead of an index error.
                String val = pair.length > 1 ? pair[1] : "";
                //セッションCookieのみをセットする。
                String SESSID = "nkon_sid";
                // Only the cookie named exactly "nkon_sid" is copied; every other entry is
                // skipped.
                if (SESSID.equals(key)) {
                    BasicClientCookie bCookie = new BasicClientCookie(key, val);
                    // The copy is scoped to mUrl's host and the root path so the client sends it
                    // on any request to that host.
                    bCookie.setDomain(Uri.parse(mUrl).getHost());
                    bCookie.setPath("/");
                    CookieStore cookieStore = httpClient.getCookieStore();
                    cookieStore.addCookie(bCookie);
                }
            }
        }
    }

    /**
     * セッションCookieだけUnityへ送る
     */
    public void setCookieSessionId() {
        // Called from SetVisibility(false) on the UI thread, after the user may have changed the
        // session while browsing.
        String cookieStr = CookieManager.getInstance().getCookie(mUrl);
        if (cookieStr != null) {
            String[] cookies = cookieStr.split(";");
            for (String data : cookies) {
                // Entries are not trimmed, so a matching entry after the first keeps its leading
                // space, both in the Unity message and in mSessionId.
                if (data.indexOf(COOKIE_DOMAIN) != -1) {
                    // Sends the whole entry, for example " nkon_sid=abc", to the Unity object
                    // "(singleton) ApiRequest"; each matching entry sends its own message.
                    UnityPlayer.UnitySendMessage("(singleton) ApiRequest", "setApiRequestSessionId", data);
                    // If several entries match, the last one is what mSessionId keeps, and the
                    // next LoadURL overwrites it with Unity's value.
                    mSessionId = data + "; path=/";
                }
            }
        }
    }

    /**
     * WebViewのCookieにセッションIDが存在するかどうかをチェックする
     *
     * @return true:Cookieが無いか、セッションIDが存在する ･･･ false:それ以外
     */
    public boolean checkRequestSessionId() {
        // Called from the AsyncTask's background thread, not from the UI thread.
        boolean alreadySet = false;
        String cookieStr = CookieManager.getInstance().getCookie(mUrl);
        if (cookieStr == null) {
            alreadySet = true;
        }
        // With cookies present, the result becomes true as soon as any entry contains
        // COOKIE_DOMAIN; the loop still checks every entry.
        if (!alreadySet) {
            String[] cookies = cookieStr.split(";");
            for (String data : cookies) {
                if (data.indexOf(COOKIE_DOMAIN) != -1) {
                    alreadySet = true;
                }
            }
        }
        return alreadySet;
    }

    /**
     * リクエストヘッダにセッションIDを追加する
     *
     * @param webView
     */
    public void setRequestCookieAddSessionId(WebView webView) {
        // The HTTP exchange runs in doInBackground, off the UI thread, where network calls are
        // allowed.
        AsyncTask<WebView, Void, String> asyncTask = new AsyncTask<WebView, Void, String>() {
            @Override
            protected String doInBackground(WebView... params) {
                // A new client and cookie store are made for each call, so only the session cookie
                // added below is sent.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                CookieStore cookieStore = httpClient.getCookieStore();

                // Cookie set
                boolean alreadySet = checkRequestSessionId();
                // With mSessionId "nkon_sid=abc; path=/", the split gives ["nkon_sid", "abc"]. An
                // empty session id, or one with no "=", has no cookie to send.
                String[] pair = mSessionId.split(";")[0].trim().split("=");
                // The POST runs only when checkRequestSessionId is true and mSessionId holds a
                // name=value pair; otherwise nothing is sent.
                if (alreadySet && pair.length > 1) {

                    String key = pair[0];
                    String val = pair[1];

                    // セッションCookieのみをセット
                    BasicClientCookie bCookie = new BasicClientCookie(key, val);
                    // The cookie is scoped to mUrl's host and root path so the store attaches it
                    // to the POST below.
                    bCookie.setDomain(Uri.parse(mUrl).getHost());
                    bCookie.setPath("/");
                    cookieStore.addCookie(bCookie);

                    // Postメソッド
                    HttpContext httpContext = new BasicHttpContext();
                    // Binding the store to the request context makes the client send its cookies
                    // on this request.
                    httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

                    // Posts to mUrl, the page address last stored by LoadURL or LoadHtmlStr.
                    HttpPost post = new HttpPost(mUrl);

                    try {
                        HttpResponse response = httpClient.execute(post, httpContext);
                        Log.d("Unity", "HttpResponse");
                        StatusLine statusLine = response.getStatusLine();

                        Log.d("Unity", "statusLine" + statusLine.getStatusCode());
                        // The response body is read and logged only for status 200; other statuses
                        // are just logged by code.
                        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                            HttpEntity entity = response.getEntity();
                            byte[] bytes = EntityUtils.toByteArray(entity);
                            String result = new String(bytes, "UTF-8");
                            Log.d("Unity", "result" + result);
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Releases the client's connections once the request has finished, whether it
                    // succeeded or ended in one of the two caught exceptions.
                    httpClient.getConnectionManager().shutdown();
                }
                // The return value goes to an empty onPostExecute, so callers get no result back.
                return "";
            }

            @Override
            protected void onPostExecute(String params) {
            }
        };

        // The WebView argument is passed into doInBackground as params.
        asyncTask.execute(webView);
    }

    // HTMLの読み込み
    public void LoadHtmlStr(final String url) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The argument is loaded as HTML content, not fetched, yet the same string is
                // stored in mUrl, which the cookie methods read as the cookie URL.
                mUrl = url;
                // A null base URL and null history URL load the content with the WebView's default
                // blank origin.
                mWebView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
            }
        });
    }

    public void EvaluateJS(final String js) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Loading a "javascript:" URL runs the script in the current page; no result comes
                // back to Unity.
                mWebView.loadUrl("javascript:" + js);
            }
        });
    }

    public void SetMargins(int left, int top, int right, int bottom) {
        // The params are built on the calling thread and only applied on the UI thread.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
        // Margins are in pixels; with both sizes set to fill the parent, SetMargins(0, 100, 0, 0)
        // leaves a 100-pixel strip above the view.
        params.setMargins(left, top, right, bottom);
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Replaces the params set in Init, so only the latest margins apply.
                mWebView.setLayoutParams(params);
            }
        });
    }

    public void SetVisibility(final boolean visibility) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // When shown, the container takes focus first and then the WebView, so keys sent
                // by setKeyState reach the page.
                if (visibility) {
                    mWebView.setVisibility(View.VISIBLE);
                    // レイアウトにフォーカスを設定
                    layout.requestFocus();
                    // フォーカスを設定する
                    mWebView.requestFocus();
                } else {
                    // Web操作後にセッションに変化があった場合の対応
                    setCookieSessionId();

                    // WebViewを非表示にする
                    mWebView.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Maps one character from Unity to an Android key code plus shift state and dispatches it to
     * the WebView; chr is only logged, and the lookup uses unicode and unityKeyCode.
     */
    public void setKeyState(String chr, int unicode, String unityKeyCode) {
        // KeyPress系のキーボードイベント
        boolean shiftFlag = false;
        // The same uptime serves as the down time and the event time of the synthetic event.
        long eventTime = SystemClock.uptimeMillis();

        Log.d("setKeyState", "--------------------------");
        Log.d("setKeyState", "chr:" + chr);
        Log.d("setKeyState", "unicode:" + unicode);
        Log.d("setKeyState", "unityKeyCode:" + unityKeyCode);

        int keyCode = KeyEvent.KEYCODE_UNKNOWN;

        // 特殊キー
        if (unityKeyCode.equals("Backspace")) {
            keyCode = KeyEvent.KEYCODE_DEL;
        } else if (unityKeyCode.equals("Space")) {
            keyCode = KeyEvent.KEYCODE_SPACE;
        } else {
            // 数字
            keyCode = this.getKeyCodeNumber(unicode);

            // 英字
            if (keyCode == -1) {
                keyCode = this.getKeyCodeAlphabet(unicode, false);
            }
            if (keyCode == -1) {
                // 大文字
                keyCode = this.getKeyCodeAlphabet(unicode, true);
                if (keyCode != -1) {
                    shiftFlag = true;
                }
            }

            // 記号
            if (keyCode == -1) {
                keyCode = this.getKeyCodeSign(unicode, false);
            }

            if (keyCode == -1) {
                // シフト系
                keyCode = this.getKeyCodeSign(unicode, true);
                if (keyCode != -1) {
                    shiftFlag = true;
                }
            }
        }

        Log.d("setKeyState", "keyCode:" + keyCode);
        Log.d("setKeyState", "shiftFlag:" + shiftFlag);

        KeyEvent event;
        if (shiftFlag) {
            // META_SHIFT_ON makes the WebView read the key as shifted, producing the uppercase or
            // shifted character; the repeat count is 1.
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 1, KeyEvent.META_SHIFT_ON);
        } else {
            event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 1);
        }

        // Only a key-down event is dispatched, with no matching key-up; this must run on the UI
        // thread, since it is not posted.
        mWebView.dispatchKeyEvent(event);
    }

    // 数字
    public int getKeyCodeNumber(int unicode) {
        // -1 is the not-found value setKeyState checks; any character outside '0' to '9' (48 to
        // 57) returns it.
        int keyCode = -1;
        switch (unicode) {

            // 0-9
            case 48:
                keyCode = KeyEvent.KEYCODE_0;
                break;
            case 49:
                keyCode = KeyEvent.KEYCODE_1;
                break;
            case 50:
                keyCode = KeyEvent.KEYCODE_2;
                break;
            case 51:
                keyCode = KeyEvent.KEYCODE_3;
                break;
            case 52:
                keyCode = KeyEvent.KEYCODE_4;
                break;
            case 53:
                keyCode = KeyEvent.KEYCODE_5;
                break;
            case 54:
                keyCode = KeyEvent.KEYCODE_6;
                break;
            case 55:
                keyCode = KeyEvent.KEYCODE_7;
                break;
            case 56:
                keyCode = KeyEvent.KEYCODE_8;
                break;
            case 57:
                keyCode = KeyEvent.KEYCODE_9;
                break;
        }
        return keyCode;
    }

    // 英字
    public int getKeyCodeAlphabet(int unicode, boolean bigFlag) {
        int keyCode = -1;

        // Uppercase 'A' to 'Z' (65 to 90) and lowercase 'a' to 'z' (97 to 122) map to the same key
        // codes; case is carried only by the caller's shift flag.
        if (bigFlag) {
            switch (unicode) {

                case 65:
                    keyCode = KeyEvent.KEYCODE_A;
                    break;
                case 66:
                    keyCode = KeyEvent.KEYCODE_B;
                    break;
                case 67:
                    keyCode = KeyEvent.KEYCODE_C;
                    break;
                case 68:
                    keyCode = KeyEvent.KEYCODE_D;
                    break;
                case 69:
                    keyCode = KeyEvent.KEYCODE_E;
                    break;
                case 70:
                    keyCode = KeyEvent.KEYCODE_F;
                    break;
                case 71:
                    keyCode = KeyEvent.KEYCODE_G;
                    break;
                case 72:
                    keyCode = KeyEvent.KEYCODE_H;
                    break;
                case 73:
                    keyCode = KeyEvent.KEYCODE_I;
                    break;
                case 74:
                    keyCode = KeyEvent.KEYCODE_J;
                    break;
                case 75:
                    keyCode = KeyEvent.KEYCODE_K;
                    break;
                case 76:
                    keyCode = KeyEvent.KEYCODE_L;
                    break;
                case 77:
                    keyCode = KeyEvent.KEYCODE_M;
                    break;
                case 78:
                    keyCode = KeyEvent.KEYCODE_N;
                    break;
                case 79:
                    keyCode = KeyEvent.KEYCODE_O;
                    break;
                case 80:
                    keyCode = KeyEvent.KEYCODE_P;
                    break;
                case 81:
                    keyCode = KeyEvent.KEYCODE_Q;
                    break;
                case 82:
                    keyCode = KeyEvent.KEYCODE_R;
                    break;
                case 83:
                    keyCode = KeyEvent.KEYCODE_S;
                    break;
                case 84:
                    keyCode = KeyEvent.KEYCODE_T;
                    break;
                case 85:
                    keyCode = KeyEvent.KEYCODE_U;
                    break;
                case 86:
                    keyCode = KeyEvent.KEYCODE_V;
                    break;
                case 87:
                    keyCode = KeyEvent.KEYCODE_W;
                    break;
                case 88:
                    keyCode = KeyEvent.KEYCODE_X;
                    break;
                case 89:
                    keyCode = KeyEvent.KEYCODE_Y;
                    break;
                case 90:
                    keyCode = KeyEvent.KEYCODE_Z;
                    break;
            }
        } else {
            // With bigFlag false, uppercase letters fall through to -1, which is what sends
            // setKeyState on to the uppercase lookup.
            switch (unicode) {

                // a-z
                case 97:
                    keyCode = KeyEvent.KEYCODE_A;
                    break;
                case 98:
                    keyCode = KeyEvent.KEYCODE_B;
                    break;
                case 99:
                    keyCode = KeyEvent.KEYCODE_C;
                    break;
                case 100:
                    keyCode = KeyEvent.KEYCODE_D;
                    break;
                case 101:
                    keyCode = KeyEvent.KEYCODE_E;
                    break;
                case 102:
                    keyCode = KeyEvent.KEYCODE_F;
                    break;
                case 103:
                    keyCode = KeyEvent.KEYCODE_G;
                    break;
                case 104:
                    keyCode = KeyEvent.KEYCODE_H;
                    break;
                case 105:
                    keyCode = KeyEvent.KEYCODE_I;
                    break;
                case 106:
                    keyCode = KeyEvent.KEYCODE_J;
                    break;
                case 107:
                    keyCode = KeyEvent.KEYCODE_K;
                    break;
                case 108:
                    keyCode = KeyEvent.KEYCODE_L;
                    break;
                case 109:
                    keyCode = KeyEvent.KEYCODE_M;
                    break;
                case 110:
                    keyCode = KeyEvent.KEYCODE_N;
                    break;
                case 111:
                    keyCode = KeyEvent.KEYCODE_O;
                    break;
                case 112:
                    keyCode = KeyEvent.KEYCODE_P;
                    break;
                case 113:
                    keyCode = KeyEvent.KEYCODE_Q;
                    break;
                case 114:
                    keyCode = KeyEvent.KEYCODE_R;
                    break;
                case 115:
                    keyCode = KeyEvent.KEYCODE_S;
                    break;
                case 116:
                    keyCode = KeyEvent.KEYCODE_T;
                    break;
                case 117:
                    keyCode = KeyEvent.KEYCODE_U;
                    break;
                case 118:
                    keyCode = KeyEvent.KEYCODE_V;
                    break;
                case 119:
                    keyCode = KeyEvent.KEYCODE_W;
                    break;
                case 120:
                    keyCode = KeyEvent.KEYCODE_X;
                    break;
                case 121:
                    keyCode = KeyEvent.KEYCODE_Y;
                    break;
                case 122:
                    keyCode = KeyEvent.KEYCODE_Z;
                    break;
            }
        }
        return keyCode;

    }

    // 記号
    public int getKeyCodeSign(int unicode, boolean shiftFlag) {
        // -1 when the character is in neither table; space is not listed because setKeyState
        // handles it by name.
        int keyCode = -1;

        // The shifted table maps each character to the key that produces it with shift held, for
        // example '~' (126) to GRAVE, '@' (64) to KEYCODE_2 and '"' (34) to APOSTROPHE.
        if (shiftFlag) {
            switch (unicode) {
                case 126:
                    keyCode = KeyEvent.KEYCODE_GRAVE;
                    break;
                case 33:
                    keyCode = KeyEvent.KEYCODE_1;
                    break;
                case 64:
                    keyCode = KeyEvent.KEYCODE_2;
                    break;
                case 35:
                    keyCode = KeyEvent.KEYCODE_3;
                    break;
                case 36:
                    keyCode = KeyEvent.KEYCODE_4;
                    break;
                case 37:
                    keyCode = KeyEvent.KEYCODE_5;
                    break;
                case 94:
                    keyCode = KeyEvent.KEYCODE_6;
                    break;
                case 38:
                    keyCode = KeyEvent.KEYCODE_7;
                    break;
                case 42:
                    keyCode = KeyEvent.KEYCODE_8;
                    break;
                case 40:
                    keyCode = KeyEvent.KEYCODE_9;
                    break;
                case 41:
                    keyCode = KeyEvent.KEYCODE_0;
                    break;
                case 95:
                    keyCode = KeyEvent.KEYCODE_MINUS;
                    break;
                case 43:
                    keyCode = KeyEvent.KEYCODE_EQUALS;
                    break;
                case 123:
                    keyCode = KeyEvent.KEYCODE_LEFT_BRACKET;
                    break;
                case 125:
                    keyCode = KeyEvent.KEYCODE_RIGHT_BRACKET;
                    break;
                case 124:
                    keyCode = KeyEvent.KEYCODE_BACKSLASH;
                    break;
                case 58:
                    keyCode = KeyEvent.KEYCODE_SEMICOLON;
                    break;
                case 34:
                    keyCode = KeyEvent.KEYCODE_APOSTROPHE;
                    break;
                case 60:
                    keyCode = KeyEvent.KEYCODE_COMMA;
                    break;
                case 62:
                    keyCode = KeyEvent.KEYCODE_PERIOD;
                    break;
                case 63:
                    keyCode = KeyEvent.KEYCODE_SLASH;
                    break;
            }
        } else {
            // The unshifted table maps each symbol to its own key, for example '-' (45) to MINUS
            // and '[' (91) to LEFT_BRACKET.
            switch (unicode) {
                case 39:
                    keyCode = KeyEvent.KEYCODE_APOSTROPHE;
                    break;
                case 44:
                    keyCode = KeyEvent.KEYCODE_COMMA;
                    break;
                case 46:
                    keyCode = KeyEvent.KEYCODE_PERIOD;
                    break;
                case 47:
                    keyCode = KeyEvent.KEYCODE_SLASH;
                    break;
                case 59:
                    keyCode = KeyEvent.KEYCODE_SEMICOLON;
                    break;
                case 61:
                    keyCode = KeyEvent.KEYCODE_EQUALS;
                    break;
                case 45:
                    keyCode = KeyEvent.KEYCODE_MINUS;
                    break;
                case 96:
                    keyCode = KeyEvent.KEYCODE_GRAVE;
                    break;
                case 91:
                    keyCode = KeyEvent.KEYCODE_LEFT_BRACKET;
                    break;
                case 93:
                    keyCode = KeyEvent.KEYCODE_RIGHT_BRACKET;
                    break;
                case 92:
                    keyCode = KeyEvent.KEYCODE_BACKSLASH;
                    break;
            }
        }
        // Both tables return the same key code for a key's plain and shifted symbol, such as ';'
        // and ':' for SEMICOLON; the shift flag set by the caller tells them apart.
        return keyCode;
    }
}
