/*
 * Handles each alarm broadcast. During the 19 o'clock hour it counts days in shared preferences.
 * On every third count it reads /proc/meminfo and shows a notification that opens MainActivity
 * when available memory is at most half of total. The static readers scan the file line by line
 * with matchText and parse kB values with extractMemValue.
 */
package jp.dorvoza.sakusaku1030.notifi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import jp.dorvoza.sakusaku1030.MainActivity;
import jp.dorvoza.sakusaku1030.R;

public class RepeatReceiver extends BroadcastReceiver {
	/**
	 * Set at the start of onReceive; the preference helpers read it, so they only work after that
	 * assignment.
	 */
	private Context mContext;

	// 19時台の通知
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// ALARM起動時のみ処理を行う
		if (intent.getType() != null) {
			// 19時台の場合
			if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 19) {
				// 日数カウント
				saveDateCount();
				// 3の倍数の場合
				if (getDateCount() % 3 == 0) {
					// メモリチェック
					if (80 >= (readAvailMem() / (double) readTotalMem()) * 100 + 30) {
						// 通知
						NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
						// Reached when available/total*100 + 30 <= 80, that is, when available
						// memory is at most 50%: 1 GB free of 4 GB gives 25 + 30 = 55.
						Notification notification = new Notification(R.drawable.icon, "サクサクメモリ解放", System.currentTimeMillis());
						Intent notificationIntent = new Intent(mContext, MainActivity.class);
						PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.setLatestEventInfo(mContext, "スマホが少し重くなっています。", "タップしてメモリ解放してください", contentIntent);
						// The app_name resource id is the notification id, so a new notice
						// replaces the previous one.
						notificationManager.notify(R.string.app_name, notification);
					}
				}
			}
		}
	}

	/** 空きメモリ取得 **/
	public static long readAvailMem() {

		long ret = 0;

		byte[] buf = new byte[1024];
		try {
			long memFree = 0;
			long cached = 0;

			FileInputStream is = new FileInputStream("/proc/meminfo");
			// Only one read of up to 1024 bytes is made, so entries past that point are never
			// found and stay 0.
			int len = is.read(buf);
			is.close();
			int bufsize = buf.length;
			// Each pass starts at a line start, because the inner while leaves i on the newline
			// and the loop's i++ steps past it. Scanning stops once both values are nonzero.
			for (int i = 0; i < len && (memFree == 0 || cached == 0); i++) {
				if (matchText(buf, i, "MemFree")) {
					i += 7;
					memFree = extractMemValue(buf, i);
				} else if (matchText(buf, i, "Cached")) {
					i += 6;
					cached = extractMemValue(buf, i);
				}
				while (i < bufsize && buf[i] != '\n') {
					i++;
				}
			}
			// Both values are in bytes; a missing or unreadable file gives 0.
			ret = memFree + cached;

		} catch (FileNotFoundException e) {
			ret = 0;
		} catch (IOException e) {
			ret = 0;
		}
		return ret;
	}

	/** 全メモリ取得 **/
	public static long readTotalMem() {
		long ret = 0;

		byte[] buf = new byte[1024];
		try {
			long memTotal = 0;

			FileInputStream is = new FileInputStream("/proc/meminfo");
			int len = is.read(buf);
			is.close();
			int bufsize = buf.length;
			for (int i = 0; i < len && memTotal == 0; i++) {
				if (matchText(buf, i, "MemTotal")) {
					i += 8;
					memTotal = extractMemValue(buf, i);
				}
				while (i < bufsize && buf[i] != '\n') {
					i++;
				}
			}
			ret = memTotal;

		} catch (FileNotFoundException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
		return ret;
	}

	private static boolean matchText(byte[] buffer, int index, String text) {
		boolean ret = false;
		int len = text.length();
		int i;
		// The whole text plus one byte must fit inside the buffer, otherwise there is no match.
		if (index + len < buffer.length) {
			for (i = 0; i < len; i++) {
				if (buffer[index + i] != text.charAt(i)) {
					break;
				}
			}
			if (i == len) {
				ret = true;
			}
		}
		return ret;
	}

	private static long extractMemValue(byte[] buffer, int index) {
		long ret = 0;
		// Skips the label and spaces to the first digit on the line, then parses that digit run
		// and scales kB to bytes. For example, "MemTotal:  2048 kB" gives 2097152, and a line with
		// no digits before the newline yields 0.
		while (index < buffer.length && buffer[index] != '\n') {
			if (buffer[index] >= '0' && buffer[index] <= '9') {
				int start = index;
				index++;
				while (index < buffer.length &&
						buffer[index] >= '0' && buffer[index] <= '9') {
					index++;
				}
				String str = new String(buffer, 0, start, index - start);
				ret = Integer.parseInt(str) * 1024L;
				break;
			}
			index++;
		}

		return ret;
	}

	/** 日数取得 **/
	private int getDateCount() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getInt("dateCount", 0);
	}

	/** 日数保存 **/
	private void saveDateCount() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Adds one to the stored count, once for each alarm arriving in the 19 o'clock hour;
		// commit writes synchronously.
		pref.edit().putInt("dateCount", getDateCount() + 1).commit();
	}
}
