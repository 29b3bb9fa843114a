/*
 * Hosts the site in a NestedWebView and keeps navigation inside it only for URLs that start with
 * homeUrl. A wiggling icon acts as a load indicator, and pull-to-refresh reloads the page. An
 * expandable fab of contact and account shortcuts appears on scrolling down. On a fresh start it
 * checks connectivity before loading the home page; on recreation the web view's history comes
 * back from saved state instead. The listeners, the delayed exitRunnable and the exit dialog share
 * the fabExpanded and exitPending flags.
 */
package com.bd.dhakajoy;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.nambimobile.widgets.efab.ExpandableFab;

public class WebViewActivity extends AppCompatActivity
{
	/**
	 * URLs are tested with startsWith against this string, so any URL with this exact prefix
	 * counts as internal.
	 */
	public String homeUrl = "https://examplestore.example";
	public CoordinatorLayout rootLayout;
	public NestedWebView webView;
	public ImageView icon;
	public ExpandableFab fab;
	public SwipeRefreshLayout swipeRefresh;
	public Animation wiggleAnimation;
	/**
	 * fabExpanded is kept by hand because onScroll needs it to collapse the fab. exitPending is
	 * true from a first back press until the delayed go-back runs or a second press arrives.
	 */
	public boolean fabExpanded = false, exitPending = false;
	/**
	 * Created during construction on the main thread, so exitRunnable runs on the UI thread.
	 */
	public Handler handler = new Handler();
	public Runnable exitRunnable;

    @Override
    public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        rootLayout = findViewById(R.id.mainRoot);
		webView = findViewById(R.id.mainWebView);
		ProgressBar progress = findViewById(R.id.mainProgressBar);
		icon = findViewById(R.id.mainIcon);
		fab = findViewById(R.id.mainFab);
		swipeRefresh = findViewById(R.id.mainSwipe);

		wiggleAnimation = AnimationUtils.loadAnimation(this, R.anim.wiggle);
		// The same looping animation object is restarted by onProgressChanged on each new load.
		wiggleAnimation.setRepeatCount(Animation.INFINITE);
		icon.startAnimation(wiggleAnimation);

		// The fab stays disabled and hidden until the page is scrolled down away from the top.
		fab.setEfabEnabled(false);
		fab.hide();
		fab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View view)
			{
				// Every click flips the flag, including the performClick issued from onScroll.
				fabExpanded = !fabExpanded;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError (WebView view, int errCode, String desc, String failingUrl)
			{
				// Replaces the failed page with a blank one before showing the snackbar.
				view.loadUrl("about:blank");
				showSnackbar("Error occured, please check network connectivity");
				super.onReceivedError(view, errCode, desc, failingUrl);
			}

			@Override
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError err)
			{
				// Cancelling stops the load of the page whose certificate failed.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url)
			{
				// Links outside the site are opened in an external app
				if (!url.startsWith(homeUrl))
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startOutside(i);
				}

				else
				{
					view.loadUrl(url);
				}

				// Returning true stops the WebView from handling the URL itself. Internal URLs,
				// such as homeUrl plus "/users/login", are therefore loaded explicitly; any other
				// URL goes out through an ACTION_VIEW intent.
				return true;
			}

			@Override
			public void onPageFinished (WebView view, String url)
			{
			}
		});

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged (WebView view, int prog)
			{
				// The visibility checks make each load show the icon once and hide it once,
				// instead of restarting the animation on every progress tick.
				if (prog < 100 && icon.getVisibility() == View.GONE)
				{
					icon.setVisibility(View.VISIBLE);
					icon.startAnimation(wiggleAnimation);
				}

				else if (prog == 100 && icon.getVisibility() == View.VISIBLE)
				{
					icon.clearAnimation();
					icon.setVisibility(View.GONE);
					if (swipeRefresh.isRefreshing())
					{
						// Reaching 100 also ends a pull-to-refresh spinner started by onRefresh.
						swipeRefresh.setRefreshing(false);
					}
				}	
			}
		});

		webView.setOnScrollChangedCallback(new NestedWebView.OnScrollChangedCallback()
		{
			public void onScroll (int currX, int currY, int prevX, int prevY)
			{
				// Show the fab when scrolling down, hide (and collapse) it when scrolling up
				if (currY > prevY)
				{
					// Requiring currY > 0 keeps the fab hidden while the page sits at the very
					// top.
					if (currY > 0)
					{
						fab.setEfabEnabled(true);
						fab.show();
					}
				}

				if (currY < prevY)
				{
					if (fab.getEfabEnabled())
					{
						if (fabExpanded)
						{
							// Collapses an open menu before hiding the fab; the click listener
							// then sets fabExpanded back to false.
							fab.performClick();
						}
					}

					fab.setEfabEnabled(false);
					fab.hide();
				}
			}
		});

		webView.playSoundEffect(SoundEffectConstants.CLICK);

		// A null bundle means a fresh start. On recreation, onRestoreInstanceState restores the
		// page instead of loading the home URL again.
		if (savedInstanceState == null)
		{
			boolean isConnected = false;

			ConnectivityManager cmgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cmgr != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					NetworkCapabilities caps = cmgr.getNetworkCapabilities(cmgr.getActiveNetwork());

					// Only cellular, Wi-Fi or Ethernet transports count; any other transport on
					// its own leaves isConnected false.
					isConnected = caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
				}	

				else
				{
					try
					{
						@SuppressWarnings("deprecation")
						NetworkInfo networkInfo = cmgr.getActiveNetworkInfo();
						isConnected = networkInfo != null && networkInfo.isConnected();
					}

					catch (Exception ex)
					{
						// A failure while reading network info is treated as offline.
						isConnected = false;
					}
				}
			}

			if (isConnected)
			{
				webView.loadUrl(homeUrl);
			}

			else
			{
				// When offline, nothing is loaded and only this message appears.
				showSnackbar("No internet connection detected!");
			}
		}

		swipeRefresh.setColorScheme(R.color.green_500, R.color.blue_500, R.color.orange_500, R.color.red_500);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			public void onRefresh ()
			{
				webView.reload();
			}
		});

		// Runs 2000 ms after a first back press unless a second press removes it. It clears the
		// flag, then goes back one page.
		exitRunnable = new Runnable()
		{
			public void run ()
			{
				exitPending = false;
				webView.goBack();
			}
		};
	}

	/**
	 * Starts i in an outside app. Where no installed app handles it, nothing happens.
	 */
	public void startOutside (Intent i)
	{
		try
		{
			startActivity(i);
		}

		catch (ActivityNotFoundException ex)
		{
		}
	}

	public void showSnackbar (String msg)
	{
		Snackbar.make(rootLayout, msg, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * goBack is true on a second back press that still has history; "No" then does the go-back
	 * that the removed runnable would have done. With false, "No" only closes the dialog.
	 */
	public void showExitDialog (final boolean goBack)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
		builder.setMessage("Do you want to exit?");
		DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface d, int which)
			{
				finish();
				// System.exit(0) after finish() also ends the process.
				System.exit(0);
			}
		};
		builder.setPositiveButton("Yes", acceptListener);
		DialogInterface.OnClickListener declineListener = new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface d, int which)
			{
				d.dismiss();
				if (goBack && webView.canGoBack())
				{
					exitPending = false;
					webView.goBack();
				}
			}
		};
		builder.setNegativeButton("No", declineListener);
		builder.create().show();
	}

	public void call (View view)
	{
		// Each fab action resets the flag and hides the fab first, as scrolling up does, so
		// fabExpanded matches a closed menu.
		fabExpanded = false;
		fab.setEfabEnabled(false);
		fab.hide();

		Intent i = new Intent(Intent.ACTION_DIAL);
		i.setData(Uri.parse("tel:+8800000000000"));
		startOutside(i);
	}

	public void email (View view)
	{
		fabExpanded = false;
		fab.setEfabEnabled(false);
		fab.hide();

		String[] contacts = { "contact@examplestore.example" };
		Intent i = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a bare "mailto:" offers only email apps; the recipient travels in
		// EXTRA_EMAIL.
		i.setData(Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_EMAIL, contacts);
		i.putExtra(Intent.EXTRA_SUBJECT, "Example Store");
		startOutside(i);
	}

	public void facebook (View view)
	{
		fabExpanded = false;
		fab.setEfabEnabled(false);
		fab.hide();

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("https://www.facebook.com/examplestore"));
		startOutside(i);
	}

	public void login (View view)
	{
		fabExpanded = false;
		fab.setEfabEnabled(false);
		fab.hide();
		// loadUrl here does not go through shouldOverrideUrlLoading.
		webView.loadUrl("https://examplestore.example/users/login");
	}

	public void register (View view)
	{
		fabExpanded = false;
		fab.setEfabEnabled(false);
		fab.hide();
		webView.loadUrl("https://examplestore.example/users/registration");
	}

	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// onRestoreInstanceState runs after onCreate, so webView is already set when its saved
		// back/forward history is restored.
		webView.restoreState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public void onBackPressed ()
	{
		// With history: a first press sets exitPending and posts exitRunnable. If 2 s pass, it
		// goes back one page. If a second press comes first, the runnable is removed and the
		// dialog asks; "No" goes back and "Yes" exits. With no history, the dialog is shown at
		// once.
		if (webView.canGoBack())
		{
			if (exitPending)
			{
				handler.removeCallbacks(exitRunnable);
				showExitDialog(true);
			}

			else
			{
				// First press: wait for a second press, otherwise navigate back after the delay
				exitPending = true;
				showSnackbar("Press back again within 2 seconds to exit");
				handler.postDelayed(exitRunnable, 2000);
			}
		}

		else
		{
			showExitDialog(false);
		}
	}
}
