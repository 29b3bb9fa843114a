/*
 * Robolectric tests for WebViewActivity. launch() builds and resumes a fresh activity. The tests
 * then reach its WebView through the shadow: they call its WebViewClient and WebChromeClient
 * callbacks directly, and read the last loaded URL and the reload and goBack counters. Delayed
 * work such as snackbars and back handling runs only when the main looper is advanced with
 * runLooper or idle. The controller field always holds the most recent launch, so the recreation
 * test can save, destroy and rebuild that activity.
 */
package com.bd.dhakajoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nambimobile.widgets.efab.ExpandableFab;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
	/**
	 * The tests expect the first load to be exactly this URL, and links starting with it to stay
	 * inside the WebView.
	 */
	static final String HOME = "https://examplestore.example";

	ActivityController<WebViewActivity> controller;

	WebViewActivity launch ()
	{
		// setup() runs create, start, resume and visible, so the connectivity check and first load
		// have already happened when this returns; each call builds a new activity.
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		return controller.get();
	}

	WebView webView (WebViewActivity a)
	{
		return a.findViewById(R.id.mainWebView);
	}

	ShadowWebView shadowWeb (WebViewActivity a)
	{
		return shadowOf(webView(a));
	}

	/** The text of the newest snackbar in the root layout, or null. */
	String snackbar (WebViewActivity a)
	{
		// Idling first lets a snackbar posted to the looper be attached before the root's children
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup root = a.findViewById(R.id.mainRoot);
		// The snackbar's view is expected as the last child of mainRoot; if that child has no
		// snackbar_text view, null results.
		TextView text = root.getChildAt(root.getChildCount() - 1).findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	/** Runs the main looper's tasks that fall due within the next millis. */
	void runLooper (long millis)
	{
		// Advances the fake clock by millis; with 0 it runs only tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void homePageLoadsWithItsSettingsAndIconWigglesUntilLoaded ()
	{
		WebViewActivity a = launch();
		WebView web = webView(a);
		assertEquals(HOME, shadowWeb(a).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getLoadWithOverviewMode());
		assertTrue(web.getSettings().getUseWideViewPort() && web.getSettings().getDomStorageEnabled());

		View icon = a.findViewById(R.id.mainIcon);
		WebChromeClient chrome = shadowWeb(a).getWebChromeClient();
		// While loading, the icon's animation repeats forever; progress 100 hides it and clears
		// the animation, and a later lower value, such as 40 from a new load, shows and restarts
		// it.
		assertEquals(Animation.INFINITE, icon.getAnimation().getRepeatCount());
		chrome.onProgressChanged(web, 100);
		assertEquals(View.GONE, icon.getVisibility());
		assertNull(icon.getAnimation());
		chrome.onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(Animation.INFINITE, icon.getAnimation().getRepeatCount());
	}

	@Test
	public void noActiveNetworkOrAnotherTransportShowsSnackbarAndLoadsNothing ()
	{
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// An active network with only a Bluetooth transport must count as no internet, so nothing
		// loads.
		NetworkCapabilities bluetooth = ShadowNetworkCapabilities.newInstance();
		shadowOf(bluetooth).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), bluetooth);
		WebViewActivity a = launch();
		assertNull(shadowWeb(a).getLastLoadedUrl());
		assertEquals("No internet connection detected!", snackbar(a));

		// Second case: no active network at all; launch() builds a new activity and replaces
		// controller.
		shadowOf(cm).setActiveNetworkInfo(null);
		a = launch();
		assertNull(shadowWeb(a).getLastLoadedUrl());
		assertEquals("No internet connection detected!", snackbar(a));
	}

	@Test
	public void linksUnderHomeLoadInWebViewOthersOpenOutside ()
	{
		WebViewActivity a = launch();
		WebViewClient client = shadowWeb(a).getWebViewClient();
		// Returning true means the activity handled the URL; one under HOME is loaded in the same
		// WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView(a), HOME + "/cart"));
		assertEquals(HOME + "/cart", shadowWeb(a).getLastLoadedUrl());

		// Any other URL goes out as an ACTION_VIEW intent, and the WebView stays on the cart page.
		assertTrue(client.shouldOverrideUrlLoading(webView(a), "https://maps.example/shop"));
		Intent outside = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://maps.example/shop", outside.getDataString());
		assertEquals(HOME + "/cart", shadowWeb(a).getLastLoadedUrl());

		// A link that no installed app handles leaves the app running.
		shadowOf(a.getApplication()).checkActivities(true);
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
		// nothing resolves, so this passes only if the activity catches it and still returns true.
		assertTrue(client.shouldOverrideUrlLoading(webView(a), "whatsapp://send?text=hi"));
		assertEquals(HOME + "/cart", shadowWeb(a).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsBlankPageAndSnackbarCertificateErrorCancels ()
	{
		WebViewActivity a = launch();
		WebViewClient client = shadowWeb(a).getWebViewClient();
		// A load error swaps the page for about:blank and shows the snackbar, whose text must
		// match exactly.
		client.onReceivedError(webView(a), WebViewClient.ERROR_HOST_LOOKUP, "host lookup", HOME);
		assertEquals("about:blank", shadowWeb(a).getLastLoadedUrl());
		assertEquals("Error occured, please check network connectivity", snackbar(a));

		// A one-element array lets the anonymous handler record the call, since a captured local
		// cannot be reassigned.
		boolean[] cancelled = { false };
		// The SslError argument is null, so the test passes only if the activity cancels without
		// reading it.
		client.onReceivedSslError(webView(a), new SslErrorHandler()
		{
			@Override
			public void cancel ()
			{
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void pullReloadsAndFullProgressStopsSpinner () throws Exception
	{
		WebViewActivity a = launch();
		SwipeRefreshLayout swipe = a.findViewById(R.id.mainSwipe);
		// mListener is private; reading it by reflection gets the listener the activity
		// registered, and calling it does what a pull gesture would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener)listener.get(swipe)).onRefresh();
		assertEquals(1, shadowWeb(a).getReloadInvocations());

		shadowWeb(a).getWebChromeClient().onProgressChanged(webView(a), 100);
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void menuShowsOnScrollDownTogglesOnClickAndCollapsesOnScrollUp ()
	{
		WebViewActivity a = launch();
		ExpandableFab fab = a.findViewById(R.id.mainFab);
		ViewGroup menu = (ViewGroup)fab.getParent();
		// At launch the menu button is hidden and disabled.
		assertTrue(fab.isOrWillBeHidden());
		assertFalse(fab.getEfabEnabled());

		// Scrolling from 0 to 300 is downward, which shows and enables the button.
		webView(a).scrollTo(0, 300);
		assertTrue(fab.isOrWillBeShown() && fab.getEfabEnabled());
		fab.performClick();
		// Children 0 to 4 of the parent are the five options and the button follows them; a click
		// toggles them all through setExpanded.
		assertEquals(View.VISIBLE, menu.getChildAt(4).getVisibility());
		fab.performClick();
		assertEquals(View.GONE, menu.getChildAt(0).getVisibility());

		// Expanded again, then scrolling from 300 to 100 is upward, which must collapse the
		// options, clear fabExpanded, and hide and disable the button.
		fab.performClick();
		webView(a).scrollTo(0, 100);
		assertFalse(a.fabExpanded);
		assertEquals(View.GONE, menu.getChildAt(0).getVisibility());
		assertTrue(fab.isOrWillBeHidden());
		assertFalse(fab.getEfabEnabled());
	}

	/** Opens the menu, clicks option i, and checks that the menu is left collapsed and hidden. */
	void clickOption (WebViewActivity a, int i)
	{
		ExpandableFab fab = a.findViewById(R.id.mainFab);
		// Scrolling 100 below the current position makes each call a downward scroll whatever came
		// before, for example 0 to 100, then 100 to 200, so the button shows before the click.
		webView(a).scrollTo(0, webView(a).getScrollY() + 100);
		fab.performClick();
		View option = ((ViewGroup)fab.getParent()).getChildAt(i);
		// Each option must collapse the menu and hide the button after doing its action.
		option.performClick();
		assertFalse(a.fabExpanded);
		assertEquals(View.GONE, option.getVisibility());
		assertTrue(fab.isOrWillBeHidden());
	}

	@Test
	public void menuOptionsCallEmailFacebookLoginAndRegister ()
	{
		WebViewActivity a = launch();
		// Option order: 0 dial, 1 email, 2 Facebook page, 3 login page, 4 registration page; the
		// last two load inside the WebView.
		clickOption(a, 0);
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+8800000000000", dial.getDataString());

		clickOption(a, 1);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		// The recipient goes in EXTRA_EMAIL as a string array, the form Intent expects for that
		// extra.
		assertArrayEquals(new String[] { "contact@examplestore.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Example Store", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		clickOption(a, 2);
		Intent facebook = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("https://www.facebook.com/examplestore", facebook.getDataString());

		clickOption(a, 3);
		assertEquals(HOME + "/users/login", shadowWeb(a).getLastLoadedUrl());
		clickOption(a, 4);
		assertEquals(HOME + "/users/registration", shadowWeb(a).getLastLoadedUrl());

		// Without a dialer, mail app or browser, Call, Email and Facebook leave the app running.
		shadowOf(a.getApplication()).checkActivities(true);
		// Each of these would throw ActivityNotFoundException unless the activity catches it;
		// clickOption still checks that the menu collapsed.
		clickOption(a, 0);
		clickOption(a, 1);
		clickOption(a, 2);
	}

	@Test
	public void backWithHistoryGoesBackAfterTwoSecondsOrAsksOnSecondPress ()
	{
		WebViewActivity a = launch();
		// Two history entries give the WebView a page to go back to.
		shadowWeb(a).pushEntryToHistory(HOME);
		shadowWeb(a).pushEntryToHistory(HOME + "/cart");
		a.onBackPressed();
		// Trace: after 1500 ms the snackbar shows but goBack has not run; another 500 ms makes
		// 2000, and the delayed goBack runs once.
		runLooper(1500);
		assertEquals("Press back again within 2 seconds to exit", snackbar(a));
		assertEquals(0, shadowWeb(a).getGoBackInvocations());
		runLooper(500);
		assertEquals(1, shadowWeb(a).getGoBackInvocations());

		shadowWeb(a).pushEntryToHistory(HOME + "/cart");
		shadowWeb(a).pushEntryToHistory(HOME + "/checkout");
		a.onBackPressed();
		// A second press inside the window shows the exit dialog instead of going back at once.
		a.onBackPressed();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Do you want to exit?", ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// After No and another 2000 ms the count reaches 2, so No does not stop the delayed step
		// back.
		runLooper(2000);
		assertEquals(2, shadowWeb(a).getGoBackInvocations());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backWithoutHistoryAsksAtOnceAndNoOnlyDismisses ()
	{
		WebViewActivity a = launch();
		// With no history the exit dialog shows at once, with no two-second wait.
		a.onBackPressed();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the posted dismissal without moving the clock.
		runLooper(0);
		assertFalse(dialog.isShowing());
		// No only closes the dialog: it neither goes back nor finishes.
		assertEquals(0, shadowWeb(a).getGoBackInvocations());
	}

	@Test
	public void recreationRestoresWebViewWithoutLoadingAgain ()
	{
		WebViewActivity a = launch();
		shadowWeb(a).pushEntryToHistory(HOME + "/cart");
		Bundle state = new Bundle();
		// The saved bundle carries the WebView state that holds the cart entry.
		controller.saveInstanceState(state).pause().stop().destroy();

		// Created with saved state, the activity must not load HOME again, so the last loaded URL
		// stays null.
		controller = Robolectric.buildActivity(WebViewActivity.class).create(state);
		WebViewActivity b = controller.get();
		assertNull(shadowWeb(b).getLastLoadedUrl());
		// Restoring the bundle puts the WebView back on the cart page without a new load.
		controller.start().restoreInstanceState(state);
		assertEquals(HOME + "/cart", webView(b).getUrl());
	}
}
