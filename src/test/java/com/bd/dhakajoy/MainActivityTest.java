/*
 * Checks under Robolectric that MainActivity, once created, started and resumed by setup(), starts
 * WebViewActivity with a scene transition that shares one element, and then finishes itself.
 */
package com.bd.dhakajoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void splashHandsOverToWebViewWithSharedIconAndFinishes ()
	{
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();

		ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(Arrays.asList(":app_icon"), ActivityOptions.fromBundle(next.options).getSceneTransitionInfo().getSharedElementNames());
		assertTrue(splash.isFinishing());
	}
}
