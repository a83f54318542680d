/*
 * Drives MainActivity's notification, sharing, help and low-memory paths the way the engine would
 * call them, reaching private methods by reflection. Results are checked through Robolectric's
 * shadows of AlarmManager and NotificationManager, the activity's started intents, and Engine's
 * record of calls. Before each test, Engine's static calls and answers are cleared and a fresh
 * activity is built with setup, so nothing carries over between tests.
 */
package com.dalralor.br;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalralor.LocalNotification;
import com.dalralor.stubs.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;

/** Notifications, sharing, help and low memory, through MainActivity as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServicesTest {
	private MainActivity activity;

	@Before
	public void start() {
		// Engine's lists are static; clearing them before the activity is built keeps this test's
		// calls, including those made during create, apart from earlier tests'.
		Engine.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * getDeclaredMethod searches MainActivity itself only, and types must match exactly
	 * (long.class, not Long.class); an exception thrown inside the method comes out wrapped in
	 * InvocationTargetException.
	 */
	private void call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = MainActivity.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(activity, args);
	}

	/**
	 * when is in epoch milliseconds, as System.currentTimeMillis gives it.
	 */
	private void queue(String text, long when) throws Exception {
		call("queueNotification", new Class<?>[] {String.class, long.class}, text, when);
	}

	private ShadowAlarmManager alarms() {
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	private ShadowNotificationManager notifications() {
		Context context = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void queuedNotificationsFireAtTheirTimesWithTheirTexts() throws Exception {
		// One minute ahead, so the alarm lies in the future; the second one is a further minute
		// on.
		long when = System.currentTimeMillis() + 60000;
		queue("Your burgers are ready", when);
		queue("Fries are cold", when + 60000);
		// Two alarms prove that queueing a second text does not replace the first.
		assertEquals(2, alarms().getScheduledAlarms().size());

		// The earlier alarm comes first; the later one comes out of the second
		// getNextScheduledAlarm call.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(when, alarm.triggerAtTime);
		// Firing the PendingIntent only queues delivery; idling the main looper lets the receiver
		// run and post the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, notifications().size());
		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("Burger", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your burgers are ready", notification.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification must reopen MainActivity.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

		alarm = alarms().getNextScheduledAlarm();
		assertEquals(when + 60000, alarm.triggerAtTime);
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		notification = notifications().getAllNotifications().get(0);
		assertEquals("Fries are cold", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelRemovesTheAlarmAndCancelAllEveryAlarmAndShownNotification() throws Exception {
		LocalNotification.scheduleNotification(0, "later", System.currentTimeMillis() + 60000);
		// Cancelling id 0 before it fires must leave no alarm behind.
		LocalNotification.cancelScheduledNotification(0);
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// A time of now, so the fired alarm shows its notification at once.
		queue("now", System.currentTimeMillis());
		alarms().getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications().size());
		// 86400000 ms is one day ahead, so this alarm is still pending when cancelAll runs.
		queue("tomorrow", System.currentTimeMillis() + 86400000);
		LocalNotification.cancelAllScheduledNotification();
		assertEquals(0, notifications().size());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void sharingOffersAChooserForTheStorePage() throws Exception {
		// An empty type array picks the no-argument showSharingIntent.
		call("showSharingIntent", new Class<?>[0]);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Burger https://play.google.com/store/apps/details?id=com.dalralor.br",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helpOpensHelpActivityWithTheHelpText() {
		activity.showHelpActivity();

		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		// Building HelpActivity from the captured intent makes it see exactly what MainActivity
		// put in.
		HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		TextView text = (TextView) shadowOf(helpActivity).getContentView();
		assertEquals(helpActivity.getString(R.string.help_text), text.getText().toString());
	}

	@Test
	public void lowMemoryReachesTheEngine() {
		activity.onLowMemory();

		// Exactly one call, so onLowMemory is forwarded once and not repeated.
		assertEquals(1, Engine.callsNamed("onLowMemory").size());
	}
}
