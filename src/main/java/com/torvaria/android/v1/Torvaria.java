/*
 * Client for Torvaria's marketing and tracking servers, used through the single shared instance
 * from getInstance. The hosts and integration key must be set first. registerDevice posts device
 * details as a form to the marketing host, while notifyReceive and notifyOpening send a GET to the
 * tracking host. Registration is skipped when the stored values still match, and they are updated
 * only after the server answers Success. Failures surface as a TorvariaException with a numeric
 * code, or as an IOException.
 */
package com.torvaria.android.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Torvaria {
	/**
	 * Prefixes every key this class writes to SharedPreferences, keeping them apart from other
	 * keys in the same file.
	 */
	private static final String ANDROID_SHARED_PREFERENCE_PREFIX = "Torvaria_Android_SDK_";

	private static final String JSSP_REGISTER = "nms/mobile/1/registerAndroid.jssp";
	private static final String TRACKING_URL = "r/";

	private static Torvaria instance = new Torvaria();
	/**
	 * Connect timeout in milliseconds. A value of 0 or less leaves the connection's default in
	 * place, because httpPostSendData sets it only when positive; track never sets it.
	 */
	private int requestTimeout = 30000;
	private String mMarketingHost, mTrackingHost;
	private String mIntegrationKey;

	private Torvaria() {
		super();
	}

	public synchronized String getMarketingHost() {
		return this.mMarketingHost;
	}

	/**
	 * Adds a trailing slash unless the host already ends with a slash or backslash, so "abc"
	 * becomes "abc/" and request paths can be appended directly. A null host throws
	 * NullPointerException.
	 */
	public synchronized void setMarketingHost(String mMarketingHost) {
		this.mMarketingHost = mMarketingHost;
		if (!this.mMarketingHost.endsWith("/") && !this.mMarketingHost.endsWith("\\"))
			this.mMarketingHost += "/";
	}

	public synchronized String getTrackingHost() {
		return this.mTrackingHost;
	}

	/**
	 * Normalised the same way as the marketing host, so TRACKING_URL can follow it directly.
	 */
	public synchronized void setTrackingHost(String mTrackingHost) {
		this.mTrackingHost = mTrackingHost;
		if (!this.mTrackingHost.endsWith("/") && !this.mTrackingHost.endsWith("\\"))
			this.mTrackingHost += "/";
	}

	public synchronized String getIntegrationKey() {
		return mIntegrationKey;
	}

	public synchronized void setIntegrationKey(String mIntegrationKey) {
		this.mIntegrationKey = mIntegrationKey;
	}

	/**
	 * Return the connect timeout (in milliseconds) used for requests to the
	 * Torvaria marketing server.
	 * 
	 * @return an integer, the timeout in milliseconds. 0 means no timeout.
	 */
	public int getRequestTimeout() {
		return requestTimeout;
	}

	/**
	 * Set the connect timeout (in milliseconds) used for requests to the
	 * Torvaria marketing server.
	 * 
	 * @param requestTimeout
	 *            (in milliseconds) used to set a specified timeout. Use a
	 *            timeout of 0 to specify an infinite timeout.
	 */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public static Torvaria getInstance() {
		return instance;
	}

	/**
	 * Appending "" turns a missing ANDROID_ID into the text "null". The 32-bit hash fills both
	 * halves of the UUID: a hash of 1 gives 00000000-0000-0001-0000-000000000001, and a negative
	 * hash fills the high bits of each half with f.
	 */
	private String getUniqueDeviceId(Context p_context) {
		String id = Settings.Secure.getString(p_context.getContentResolver(), Settings.Secure.ANDROID_ID) + "";
		return new UUID(id.hashCode(), id.hashCode()).toString();
	}

	/**
	 * Posts p_datas as a form to the marketing host plus p_requestURL and reads only the first
	 * line of the reply. A status other than 200 gives code 7 with the server's message. A missing
	 * line gives 8, a line such as Error=3 gives that code, and anything other than Success (in
	 * any letter case) gives 6.
	 */
	protected void httpPostSendData(Map<String, String> p_datas, String p_requestURL) throws TorvariaException, IOException {
		String marketingHost = getMarketingHost();
		String integrationKey = getIntegrationKey();
		URL url;
		HttpURLConnection connection;
		OutputStreamWriter out;
		String retour;
		// Only MalformedURLException is mapped, to code 24; other I/O failures reach the caller as
		// IOException.
		try {
			if (marketingHost == null)
				throw new TorvariaException(20);
			if (integrationKey == null)
				throw new TorvariaException(23);
			url = new URL(marketingHost + p_requestURL);
			StringBuilder postDataBuilder = new StringBuilder("");
			for (String key : p_datas.keySet()) {
				// A null value (no user key yet) is left out. Only values are URL-encoded; keys
				// are written as they are.
				if (p_datas.get(key) == null)
					continue;
				if (postDataBuilder.length() > 0)
					postDataBuilder.append("&");
				postDataBuilder.append(key + "=");
				postDataBuilder.append(URLEncoder.encode(p_datas.get(key), "UTF-8"));
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Language", "UTF-8");
			// Only the connect phase is limited; reading the reply has no timeout set here.
			if (getRequestTimeout() > 0)
				connection.setConnectTimeout(getRequestTimeout());
			connection.setDoOutput(true);
			out = new OutputStreamWriter(connection.getOutputStream());
			out.write(postDataBuilder.toString());
			out.flush();
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				String message = connection.getResponseMessage();
				connection.disconnect();
				throw new TorvariaException(7, message);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			retour = in.readLine();
			in.close();
			connection.disconnect();
			if (retour == null)
				throw new TorvariaException(8);
			if (retour.matches("Error=\\d+")) {
				// substring(6) skips the six characters of "Error=", so "Error=3" yields 3.
				int errorCode = Integer.valueOf(retour.substring(6));
				throw new TorvariaException(errorCode);
			} else if (!retour.equalsIgnoreCase("Success"))
				throw new TorvariaException(6);
		} catch (MalformedURLException e) {
			throw new TorvariaException(24);
		}
	}

	/**
	 * True only when every non-null argument equals its stored value and the hash matches the
	 * stored one, which defaults to 0. A null token or user key is not compared, so it never
	 * forces a new registration. Any exception while reading the preferences counts as not
	 * registered.
	 */
	private boolean hasBeenRegistered(String p_registrationToken, String p_userKey, int p_hashAdditionalParameters, Context p_applicationContext) {
		if (mIntegrationKey == null)
			return false;
		SharedPreferences settings = p_applicationContext.getSharedPreferences(mIntegrationKey, Context.MODE_PRIVATE);
		try {
			if (p_registrationToken != null && !p_registrationToken.equals(settings.getString(ANDROID_SHARED_PREFERENCE_PREFIX + "registrationToken", null)))
				return false;
			if (p_userKey != null && !p_userKey.equals(settings.getString(ANDROID_SHARED_PREFERENCE_PREFIX + "userKey", null)))
				return false;
			int storedHashAdditionalParameters = settings.getInt(ANDROID_SHARED_PREFERENCE_PREFIX + "additionalParameters", 0);
			if (p_hashAdditionalParameters != storedHashAdditionalParameters)
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns without error or network call when no integration key is set, although
	 * httpPostSendData would report that case as code 23. Preferences are written only after
	 * httpPostSendData returns, so a failed request leaves them unchanged and the next call tries
	 * again.
	 */
	public void registerDevice(String p_registrationToken, String p_userKey, Map<String, Object> p_additionnalParameters, Context p_applicationContext)
			throws TorvariaException, IOException {
		if (p_additionnalParameters == null)
			p_additionnalParameters = new HashMap<String, Object>();
		String serializedAdditionnalParameters = MapSerializer.serializeMap(p_additionnalParameters);
		// The stored marker is this String hash, so any change in the serialized parameters makes
		// the next call register again.
		int hashAdditionnalParameters = serializedAdditionnalParameters.hashCode();
		if (mIntegrationKey == null)
			return;
		if (hasBeenRegistered(p_registrationToken, p_userKey, hashAdditionnalParameters, p_applicationContext))
			return;
		Map<String, String> data = new HashMap<String, String>();
		data.put("registrationToken", p_registrationToken);
		data.put("mobileAppUuid", mIntegrationKey);
		data.put("userKey", p_userKey);
		data.put("deviceImei", getUniqueDeviceId(p_applicationContext));
		data.put("deviceName", Build.DEVICE);
		data.put("deviceModel", Build.MODEL);
		data.put("deviceBrand", Build.BRAND);
		data.put("deviceManufacturer", Build.MANUFACTURER);
		data.put("osName", "android");
		data.put("osVersion", Build.VERSION.RELEASE);
		data.put("osLanguage", p_applicationContext.getResources().getConfiguration().locale.getDisplayName());
		data.put("additionalParams", serializedAdditionnalParameters);
		// Blocks on the network, so it must not run on the main thread; TorvariaAsyncRunner wraps
		// it in a background thread.
		httpPostSendData(data, JSSP_REGISTER);
		SharedPreferences.Editor editor = p_applicationContext.getSharedPreferences(mIntegrationKey, Context.MODE_PRIVATE).edit();
		// Only non-null values are written, so a null token or user key keeps whatever was stored
		// before.
		SharedPreferences.Editor result = p_registrationToken == null ? editor : editor.putString(ANDROID_SHARED_PREFERENCE_PREFIX + "registrationToken", p_registrationToken);
		result = p_userKey == null ? result : result.putString(ANDROID_SHARED_PREFERENCE_PREFIX + "userKey", p_userKey);
		result = serializedAdditionnalParameters == null ? result : result.putInt(ANDROID_SHARED_PREFERENCE_PREFIX + "additionalParameters", hashAdditionnalParameters);
		result.commit();
	}

	public void notifyOpening(Integer p_hDeliveryId, String p_userKey) throws TorvariaException, IOException {
		// Event 2 marks an opening; notifyReceive sends 1.
		track(p_hDeliveryId, p_userKey, 2);
	}

	public void notifyReceive(Integer p_hDeliveryId, String p_userKey) throws TorvariaException, IOException {
		track(p_hDeliveryId, p_userKey, 1);
	}

	/**
	 * Sends one GET to the tracking host and discards the answer. getResponseCode is called only
	 * to make the request happen, and the status is not checked, so a non-200 reply raises no
	 * error.
	 */
	private void track(Integer p_hDeliveryId, String p_userKey, Integer p_eventId) throws TorvariaException, IOException {
		if (mTrackingHost == null)
			throw new TorvariaException(21);
		// The delivery id is sent as hex with an "h" prefix, for example 255 becomes "hff".
		// Unboxing a null id throws NullPointerException. The user key is URL-encoded; a null one
		// goes as the text "null".
		String url = getTrackingHost() + TRACKING_URL + "?id=h" + Integer.toHexString(p_hDeliveryId) + "," + URLEncoder.encode(String.valueOf(p_userKey), "UTF-8") + "," + p_eventId;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.getResponseCode();
			connection.disconnect();
		} catch (MalformedURLException e) {
			throw new TorvariaException(24);
		}
	}
}
