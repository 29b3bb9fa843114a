/*
 * Shows the splash layout and plays the wiggle animation once on its icon. When that animation
 * ends, it opens the web view screen with the icon as a shared element and finishes itself.
 */
package com.bd.dhakajoy;

import androidx.appcompat.app.AppCompatActivity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class MainActivity extends AppCompatActivity
{
	public Intent intent;
	public ImageView splashIcon;

    @Override
    public void onCreate (Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

		splashIcon = findViewById(R.id.splashIcon);
		// The intent is built up front and only used in onAnimationEnd, so the next screen opens
		// after the wiggle has played through once.
		intent = new Intent(MainActivity.this, WebViewActivity.class);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.wiggle);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd (Animation animation)
			{
				// Shared-element transition of the splash icon into the web view screen
				ActivityOptions opts = ActivityOptions.makeSceneTransitionAnimation(MainActivity.this, splashIcon, ":app_icon");
				startActivity(intent, opts.toBundle());
				// Calling finish() after startActivity takes the splash off the back stack, so
				// pressing back on the next screen never returns here.
				finish();
			}

			@Override
			public void onAnimationRepeat (Animation animation)
			{
			}

			@Override
			public void onAnimationStart (Animation animation)
			{
			}
		});

		splashIcon.startAnimation(anim);
	}
}
