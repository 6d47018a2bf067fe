package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Merges deep-link data into the attribution map and reports it; the context is held weakly so
 * this listener does not keep it alive.
 */
final class DeepLinkAttributionListener implements s.b {

	private Map attributionData;
	private AppsFlyerLib appsFlyerLib;

	private WeakReference<Context> contextReference;
	DeepLinkAttributionListener(AppsFlyerLib lib, Map data, WeakReference<Context> contextRef) {
		super();
		this.appsFlyerLib = lib;
		this.attributionData = data;
		this.contextReference = contextRef;
	}

	@Override
	public final void ॱ(Map<String, String> map) {
		// add deeplink data to map
		Iterator<String> iterator = map.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			// Incoming keys overwrite existing attribution entries that have the same key.
			this.attributionData.put(key, map.get(key));
		}

		this.sendDeepLinkAttribution(this.attributionData);

			AppsFlyerLib.ˋ(this.attributionData);

	}

	@Override
	public final void ॱ(final String error) {
		// On error the stored attribution is sent only when the listener is set, and then the
		// failure is passed to that listener.
		if (AppsFlyerLib.ˏॱ != null) {
			this.sendDeepLinkAttribution(this.attributionData);
			// report the failure to the listener
			AppsFlyerLib.ˏॱ.onAttributionFailure(error);
		}
	}

	private void sendDeepLinkAttribution(Map<String, String> data){

		// Skips sending when the context has already been garbage collected.
		if (this.contextReference.get() != null) {
			JSONObject json = new JSONObject(data);
			AppsFlyerLib.ॱˋ(this.contextReference.get(), "deeplinkAttribution", json.toString());
		}
	}


}
