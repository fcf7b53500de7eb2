/*
 * Tests WebViewPlugin under Robolectric, with WebView shadowed by RecordingWebView to record key
 * events and focus requests. setUp resets the static layout field, the message list and the focus
 * flag, then builds a new activity. It creates CookieSyncManager before Init and idles, so the
 * plugin's frame and WebView exist; tests reach the WebView as the frame's first child. The cookie
 * tests start a local HttpServer that logs each request's method and Cookie header to a queue.
 * This lets the session be checked as it passes between WebView, HttpClient and a post made off
 * the UI thread.
 */
package jp.co.dravalor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewPluginTest.RecordingWebView.class)
public class WebViewPluginTest {
	private static final String PAGE = "https://www.game.example/top";
	private static final String SESSION = "nkon_sid=abc; path=/";

	private UnityPlayerActivity activity;
	private WebViewPlugin plugin;
	private FrameLayout frame;
	private HttpServer server;
	/** Each request the server gets, as "METHOD Cookie-header". */
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		// The frame is static, kept for the game's one activity: each test has a new activity.
		Field layout = WebViewPlugin.class.getDeclaredField("layout");
		layout.setAccessible(true);
		// The field is static, so the null target passes no instance.
		layout.set(null, null);
		UnityPlayer.messages.clear();
		RecordingWebView.focused = false;
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// The cookie sync manager is created before Init, as the game does it.
		CookieSyncManager.createInstance(activity);
		plugin = new WebViewPlugin();
		plugin.Init("WebViewObject");
		// Init does its view work on the main looper, so the frame exists only after idling.
		idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The plugin's frame is expected to be the last child added to the content view.
		frame = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebView webView() {
		return (WebView) frame.getChildAt(0);
	}

	/** The game's server, on this machine: it answers "ok" and keeps each request's method and cookies. */
	private String startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when building the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "ok".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			// A request with no cookies is logged as the method followed by "null", since getFirst
			// finds no header.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
	}

	@Test
	public void initThenLoadUrlSetsTheSessionCookieAndLoadsThePage() {
		WebView webView = webView();
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		boolean told = false;
		for (String[] message : UnityPlayer.messages) {
			// Any one SetKeyboardVisible message to WebViewObject during Init is enough.
			told |= message[0].equals("WebViewObject") && message[1].equals("SetKeyboardVisible");
		}
		assertTrue(told);

		plugin.LoadURL(PAGE, SESSION);
		// The cookie manager returns only name=value for the URL, not the path attribute given in
		// the cookie string.
		assertEquals("nkon_sid=abc", CookieManager.getInstance().getCookie(PAGE));
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void loadsHtmlRunsScriptsAndSetsMargins() {
		WebView webView = webView();
		plugin.LoadHtmlStr("<p>hi</p>");
		assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		plugin.EvaluateJS("go()");
		// EvaluateJS runs its script by loading it as a javascript: URL.
		assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
		plugin.SetMargins(1, 2, 3, 4);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(1, params.leftMargin);
		assertEquals(2, params.topMargin);
		assertEquals(3, params.rightMargin);
		assertEquals(4, params.bottomMargin);
	}

	@Test
	public void showingFocusesThePageAndHidingSendsTheSessionToTheGame() {
		plugin.LoadURL(PAGE, SESSION);
		plugin.SetVisibility(true);
		assertEquals(View.VISIBLE, webView().getVisibility());
		assertTrue(RecordingWebView.focused);

		UnityPlayer.messages.clear();
		plugin.SetVisibility(false);
		assertEquals(View.GONE, webView().getVisibility());
		String[] sent = UnityPlayer.messages.get(0);
		assertEquals("(singleton) ApiRequest", sent[0]);
		assertEquals("setApiRequestSessionId", sent[1]);
		assertEquals("nkon_sid=abc", sent[2]);
	}

	@Test
	public void onlyOfficialPagesStayInTheWebView() {
		WebView webView = webView();
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.game.example/news"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The second URL has the game's host but no path, and it must still open outside, in a
		// VIEW activity.
		for (String other : new String[] { "https://other.example/news", "https://www.game.example" }) {
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, other));
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(other, opened.getDataString());
		}
	}

	/**
	 * WebView as Robolectric shadows it, keeping each key event dispatched to it and whether it was
	 * asked for focus (a real WebView hands both to its engine, which Robolectric leaves out).
	 */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * These fields are static because a shadow instance belongs to each WebView, so the tests
		 * clear them first.
		 */
		static final List<KeyEvent> events = new ArrayList<KeyEvent>();
		static boolean focused;

		@Implementation
		protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
			focused = true;
			// Returning true tells the caller the event was handled.
			return true;
		}

		@Implementation
		protected boolean dispatchKeyEvent(KeyEvent event) {
			events.add(event);
			return true;
		}
	}

	@Test
	public void keysReachTheWebViewAsKeyDownEvents() {
		List<KeyEvent> events = RecordingWebView.events;
		events.clear();
		// Each call passes the typed string, its character code and a key name. The event is
		// expected to take its key code from the name, with shift set for a capital or shifted
		// symbol.
		plugin.setKeyState("7", '7', "Alpha7");
		plugin.setKeyState("q", 'q', "Q");
		plugin.setKeyState("Q", 'Q', "Q");
		plugin.setKeyState("/", '/', "Slash");
		plugin.setKeyState("?", '?', "Slash");
		// An empty string with code 8 must become the delete key, not a character.
		plugin.setKeyState("", 8, "Backspace");
		plugin.setKeyState(" ", ' ', "Space");
		int[][] expected = { { KeyEvent.KEYCODE_7, 0 }, { KeyEvent.KEYCODE_Q, 0 }, { KeyEvent.KEYCODE_Q, 1 },
				{ KeyEvent.KEYCODE_SLASH, 0 }, { KeyEvent.KEYCODE_SLASH, 1 }, { KeyEvent.KEYCODE_DEL, 0 }, { KeyEvent.KEYCODE_SPACE, 0 } };
		assertEquals(expected.length, events.size());
		for (int i = 0; i < expected.length; i++) {
			KeyEvent event = events.get(i);
			assertEquals(KeyEvent.ACTION_DOWN, event.getAction());
			assertEquals(expected[i][0], event.getKeyCode());
			assertEquals(expected[i][1] == 1, event.isShiftPressed());
		}
	}

	@Test
	public void theSessionCookieCrossesBetweenWebViewAndHttpClient() throws Exception {
		String url = startServer();
		CookieManager.getInstance().removeAllCookies(null);
		// The page is loaded without a session. With no cookies at all for the URL the check is
		// expected to pass, and it fails once another cookie is there without nkon_sid.
		plugin.LoadHtmlStr(url);
		assertTrue(plugin.checkRequestSessionId());
		CookieManager.getInstance().setCookie(url, "other=1");
		assertFalse(plugin.checkRequestSessionId());

		plugin.LoadURL(url, SESSION);
		assertTrue(plugin.checkRequestSessionId());
		DefaultHttpClient client = new DefaultHttpClient();
		// The WebView's cookies are copied into the client's store, so its request must carry
		// nkon_sid=abc.
		plugin.webView2HttpClient(client);
		EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
		// poll waits at most five seconds, so a missing request fails the test instead of hanging
		// it.
		assertEquals("GET nkon_sid=abc", requests.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void theSessionIsPostedToThePageOffTheUiThread() throws Exception {
		String url = startServer();
		plugin.LoadURL(url, SESSION);
		// The post runs off the UI thread, so poll waits up to ten seconds for it to reach the
		// server.
		plugin.setRequestCookieAddSessionId(webView());
		assertEquals("POST nkon_sid=abc", requests.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aSessionRequestWithNoSessionIdPostsNothing() throws Exception {
		String url = startServer();
		// AsyncTask work now runs inline, so any post would already be queued, and the short poll
		// proves none was sent.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		plugin.LoadURL(url, "");
		CookieManager.getInstance().removeAllCookies(null);
		plugin.setRequestCookieAddSessionId(webView());
		assertNull(requests.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void destroyRemovesTheWebViewAndMayRunTwice() {
		plugin.Destroy();
		// A second Destroy with the WebView already removed must not throw and leaves the frame
		// empty.
		assertEquals(0, frame.getChildCount());
		plugin.Destroy();
		assertEquals(0, frame.getChildCount());
	}
}
