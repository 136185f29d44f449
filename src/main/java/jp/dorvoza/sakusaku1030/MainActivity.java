/*
 * On launch, asks the system to kill background processes of every package except this app's own.
 * It then shows free and total memory in megabytes, read through RepeatReceiver, and starts
 * NotifiService.
 */
package jp.dorvoza.sakusaku1030;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.dorvoza.sakusaku1030.notifi.NotifiService;
import jp.dorvoza.sakusaku1030.notifi.RepeatReceiver;

/**
 * メモリ解放画面(通知のタップ先)
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// メモリ解放(自アプリ以外)
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
			// A process can list several packages, so each one is checked separately, and this
			// app's own package is skipped even inside a shared process.
			for (String pkg : info.pkgList) {
				if (!pkg.equals(getPackageName())) {
					activityManager.killBackgroundProcesses(pkg);
				}
			}
		}

		// 解放後のメモリ表示
		TextView text = new TextView(this);
		// 1048576 is 1024 × 1024 bytes per MB, and integer division truncates: 314572800 bytes
		// shows as 300MB.
		text.setText("空きメモリ: " + RepeatReceiver.readAvailMem() / 1048576 + "MB / 全メモリ: "
				+ RepeatReceiver.readTotalMem() / 1048576 + "MB");
		setContentView(text);

		// 通知サービス起動
		startService(new Intent(this, NotifiService.class));
	}
}
