/*
 * Resolves a host name off the main thread and leaves the result in fields of the given
 * PushService. The constructor clears those fields before the task runs. Mode 0 stores every
 * address and sets lookupDone, mode 1 stores one address without touching lookupDone, and an
 * unknown host leaves the fields cleared.
 */
package cn.jpush.android.service;

import android.os.AsyncTask;

import java.net.InetAddress;

final class DnsResolveTask extends AsyncTask<Void, Void, Void> {
	String host = "";
	int mode = 0;
	final PushService service;

	public DnsResolveTask(final PushService pushService, final String resolveHost,
			final int resolveMode) {
		service = pushService;
		host = resolveHost;
		mode = resolveMode;
		service.resolvedAddresses = null;
		service.lookupDone = false;
		service.resolvedAddress = null;
	}

	private Void resolveHost() {
		try {
			service.lookupDone = false;
			if (mode == 0) {
				service.resolvedAddresses = InetAddress.getAllByName(host);
				if (null != service.resolvedAddresses) {
					service.lookupDone = true;
				}
			} else if (1 == mode) {
				service.resolvedAddress = InetAddress.getByName(this.host);
			}
		} catch (final java.net.UnknownHostException e) {
		}
		return null;
	}

	@Override
	protected final Void doInBackground(
			final Void... params) {
		return resolveHost();
	}
}
