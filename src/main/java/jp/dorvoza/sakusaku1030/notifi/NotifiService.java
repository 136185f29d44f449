/*
 * Schedules an hourly wake-up broadcast to RepeatReceiver, with the first alarm aligned to the
 * next full hour. Each start command builds the same PendingIntent, so the alarm manager replaces
 * any earlier alarm rather than adding one. START_STICKY lets the system recreate the service
 * after it is killed.
 */
package jp.dorvoza.sakusaku1030.notifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Calendar;

public class NotifiService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Intent repeatIntent = new Intent(this, RepeatReceiver.class);
		// RepeatReceiver only acts on intents that carry a type, and this type marks the alarm
		// broadcast.
		repeatIntent.setType("repeat");
		PendingIntent repeat = PendingIntent.getBroadcast(this, 0, repeatIntent, 0);

		// ALARM開始
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Milliseconds until the next full hour, counting whole minutes only: at 14:45 it is
		// (60-45)*60000 = 900000.
		int addTime = ((60 - Calendar.getInstance().get(Calendar.MINUTE)) * 1000) * 60;
		if (addTime < 0) {addTime = 0;}

		alarmManager.setRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + addTime,
				AlarmManager.INTERVAL_HOUR, // 繰り返し間隔(1時間)
				repeat);

		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
