/*
 * Robolectric tests that drive the app from a boot broadcast through NotifiService to its hourly
 * alarm and RepeatReceiver, check the memory readers against /proc/meminfo, and check
 * MainActivity's launch. Alarm tests call boot first, because it yields the PendingIntent that
 * alarm fires. ShadowMem's static avail and the default time zone set by alarm let each test
 * choose the free memory and local hour that every firing sees.
 */
package jp.dorvoza.sakusaku1030;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import jp.dorvoza.sakusaku1030.notifi.NotifiService;
import jp.dorvoza.sakusaku1030.notifi.RepeatReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Instrumenting the notifi package is what lets ShadowMem replace RepeatReceiver's static method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.dorvoza.sakusaku1030.notifi")
public class AppTest {
	/** Sets the free memory that RepeatReceiver and MainActivity read. */
	@Implements(RepeatReceiver.class)
	public static class ShadowMem extends ShadowBroadcastReceiver {
		/**
		 * Static because the shadowed method is static; a test sets it before every firing that
		 * should see it.
		 */
		static long avail;

		@Implementation
		public static long readAvailMem() {
			return avail;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read once per test instance from the real reader and used as the scale for the memory
	 * thresholds below.
	 */
	private final long total = RepeatReceiver.readTotalMem();

	/** Boots the app and starts the service as the host would; returns the alarm it sets. */
	private ScheduledAlarm boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The started service is only recorded, so it is built and its start command run here by
		// hand.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotifiService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(NotifiService.class, service).create().startCommand(0, 1);
		return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
	}

	private void alarm(PendingIntent operation, int hour, long avail) throws Exception {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset makes local hour equal the requested hour: with UTC 22 and hour 19, (19 − 22
		// + 24) % 24 = 21 hours, and 22 + 21 = 43 ≡ 19.
		TimeZone.setDefault(new SimpleTimeZone((hour - utcHour + 24) % 24 * 3600000, "test"));
		ShadowMem.avail = avail;
		operation.send();
		// Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
		// to RepeatReceiver before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification posted() {
		// The lookup uses the app_name resource id as the notification id.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
	}

	@Test
	public void bootSetsHourlyAlarmForRepeatReceiver() {
		ScheduledAlarm alarm = boot();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		long wait = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_HOUR);
		Intent repeat = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RepeatReceiver.class.getName(), repeat.getComponent().getClassName());
		assertEquals("repeat", repeat.getType());
	}

	@Test
	@Config(shadows = ShadowMem.class)
	public void alarmAt19PostsEveryThirdDayWhenHalfOrLessIsFree() throws Exception {
		PendingIntent operation = boot().operation;
		// Half of total counts as low; low plus 1% of total is just above half.
		long low = total / 2;
		alarm(operation, 19, low);
		alarm(operation, 19, low);
		assertNull(posted());
		// Neither an intent without a type nor another hour counts a day.
		app.sendBroadcast(new Intent(app, RepeatReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		alarm(operation, 18, low);
		assertNull(posted());
		alarm(operation, 19, low + total / 100);
		assertNull(posted());
		alarm(operation, 19, low);
		alarm(operation, 19, low);
		assertNull(posted());
		// This is the sixth 19 o'clock alarm, and the third one of them is the firing above half;
		// the test expects the first notification only here.
		alarm(operation, 19, low);
		Notification notification = posted();
		assertEquals("サクサクメモリ解放", notification.tickerText);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void memoryReadersReadProcMeminfo() throws Exception {
		long memTotal = 0, free = 0, cached = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			// Splitting "MemTotal:   16000000 kB" on whitespace gives the label, the kB count and
			// the unit.
			String[] field = line.split("\\s+");
			long bytes = Long.parseLong(field[1]) * 1024;
			if (field[0].equals("MemTotal:")) memTotal = bytes;
			if (field[0].equals("MemFree:")) free = bytes;
			if (field[0].equals("Cached:")) cached = bytes;
		}
		assertEquals(memTotal, total);
		// The host's memory changes between reads, so a difference of up to 1% of total is
		// allowed.
		assertEquals(free + cached, RepeatReceiver.readAvailMem(), total / 100);
	}

	@Test
	@Config(shadows = ShadowMem.class)
	public void launchReleasesOtherPackagesShowsMemoryAndStartsService() {
		ActivityManager activityManager = app.getSystemService(ActivityManager.class);
		shadowOf(activityManager).setProcesses(Arrays.asList(
				process("com.example.a"), process("com.example.b"), process(app.getPackageName())));
		ShadowMem.avail = 300 * 1048576L;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow reports the last package killed: b is the last one other than this app's own,
		// which is listed after it and must be skipped.
		assertEquals("com.example.b", shadowOf(activityManager).getBackgroundPackage());
		String text = ((TextView) shadowOf(activity).getContentView()).getText().toString();
		// Free memory is the 300MB set above; total comes from the real reader, truncated to whole
		// MB.
		assertTrue(text, text.contains("300MB") && text.contains(total / 1048576 + "MB"));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotifiService.class.getName(), service.getComponent().getClassName());
	}

	/**
	 * Builds a process entry whose only package is pkg, leaving every other field at its default.
	 */
	private static ActivityManager.RunningAppProcessInfo process(String pkg) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pkgList = new String[] {pkg};
		return info;
	}
}
