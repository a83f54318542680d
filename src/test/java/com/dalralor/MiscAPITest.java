/*
 * Checks that MiscAPI's tweet and email calls, made from the GL thread, start activities with the
 * expected intents. getNextStartedActivity returns the most recent start first, so the email comes
 * out first and the two tweets follow in reverse order of sending.
 */
package com.dalralor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalralor.br.MainActivity;
import com.dalralor.stubs.AppLauncher;
import com.dalralor.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MiscAPITest {
	private MainActivity activity;

	@Before
	public void start() {
		Engine.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void tweetAndEmailFromTheGLThreadOpenTheirIntents() {
		activity.runOnGLThread(() -> {
			MiscAPI.sendTweet("hi");
			MiscAPI.sendTweet("hi", "https://d.co");
			MiscAPI.sendEmail("Score", "I got 7");
		});
		// The intents are read only after the GL thread has run the posted runnable.
		AppLauncher.awaitGLThread(activity);

		ShadowActivity shadow = shadowOf(activity);
		// The started intent carries the SEND intent under EXTRA_INTENT rather than being that
		// intent itself.
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I got 7", mail.getStringExtra(Intent.EXTRA_TEXT));
		Intent tweet = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		// With a URL, it is appended as a url parameter after the text, unencoded.
		assertEquals("https://twitter.com/intent/tweet?text=hi&url=https://d.co", tweet.getDataString());
		assertEquals("https://twitter.com/intent/tweet?text=hi", shadow.getNextStartedActivity().getDataString());
	}
}
