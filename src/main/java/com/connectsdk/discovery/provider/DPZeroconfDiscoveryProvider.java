/*
 * Adjusts the zeroconf provider so a JmDNS instance is only created while running with a source
 * address, is closed and cleared on stop, and rescans happen only while running.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;

import java.io.IOException;

import javax.jmdns.JmDNS;

public class DPZeroconfDiscoveryProvider extends ZeroconfDiscoveryProvider {

	public DPZeroconfDiscoveryProvider(Context context) {
		super(context);
	}

	@Override
	protected JmDNS createJmDNS() throws IOException {
		return srcAddress == null || !isRunning ? null : super.createJmDNS();

	}

	@Override
	public void stop() {
		super.stop();
		try {
			if (jmdns != null) {
				jmdns.close();
				jmdns = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void rescan() {
		if (isRunning)
			super.rescan();
	}
}
