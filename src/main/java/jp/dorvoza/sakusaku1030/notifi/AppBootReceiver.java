/*
 * Starts NotifiService when a broadcast arrives, copying the broadcast's action onto the service
 * intent.
 */
package jp.dorvoza.sakusaku1030.notifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ブート時に起動するレシーバー
 */
public class AppBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// 通知サービス起動
		Intent service = new Intent(context, NotifiService.class);
		service.setAction(intent.getAction());
		context.startService(service);
	}
}
