package in.quasafen.conversations.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the service's keep-alive and reconnect alarms ("ping", "ping_check"): hands each
 * alarm back to XmppConnectionService, which checks the connection in onStartCommand.
 */
public class EventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, XmppConnectionService.class);
		if (intent.getAction() != null) {
			service.setAction(intent.getAction());
		} else {
			service.setAction("other");
		}
		context.startService(service);
	}
}
