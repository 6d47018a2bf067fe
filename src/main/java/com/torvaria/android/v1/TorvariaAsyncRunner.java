package com.torvaria.android.v1;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

/**
 * Use this class to have all the network access done asynchronously.
 */
public class TorvariaAsyncRunner {
	/**
	 * All calls start a new thread each time, and the listener is called on that thread.
	 */
	private Torvaria mTorvaria;

	/**
	 * Creates a runner for the given Torvaria object.
	 * 
	 * @param p_torvaria
	 *            Torvaria object to invoke the network requests.
	 */
	public TorvariaAsyncRunner(Torvaria p_torvaria) {
		if (p_torvaria == null)
			throw new IllegalArgumentException("You must give a valid Torvaria instance");
		mTorvaria = p_torvaria;
	}

	/**
	 * The listener must be non-null; only IOException and TorvariaException reach it, and other
	 * runtime errors end the thread silently.
	 */
	public void registerDevice(final String p_registrationToken, final String p_userKey, final Map<String, Object> p_additionnalParameters, final Context p_applicationContext, final RequestListener p_listener, final Object p_state) {
		new Thread() {
			@Override
			public void run() {
				try {
					mTorvaria.registerDevice(p_registrationToken, p_userKey, p_additionnalParameters, p_applicationContext);
					p_listener.onComplete(null, p_state);
				} catch (IOException e) {
					p_listener.onIOException(e, p_state);
				} catch (TorvariaException e) {
					p_listener.onTorvariaException(e, p_state);
				}
			}
		}.start();
	}

	/**
	 * Same as above with a null state passed back to the listener.
	 */
	public void registerDevice(final String p_registrationToken, final String p_userKey, final Map<String, Object> p_additionnalParameters, final Context p_applicationContext, final RequestListener p_listener) {
		registerDevice(p_registrationToken, p_userKey, p_additionnalParameters, p_applicationContext, p_listener, null);
	}

	/**
	 * Reports receipt as tracking event 1 on a background thread.
	 */
	public void notifyReceive(final Integer p_hDeliveryId, final String p_userKey, final RequestListener p_listener, final Object p_state) {
		new Thread() {
			@Override
			public void run() {
				try {
					mTorvaria.notifyReceive(p_hDeliveryId, p_userKey);
					p_listener.onComplete(null, p_state);
				} catch (IOException e) {
					p_listener.onIOException(e, p_state);
				} catch (TorvariaException e) {
					p_listener.onTorvariaException(e, p_state);
				}
			}
		}.start();
	}

	public void notifyReceive(final Integer p_hDeliveryId, final String p_userKey, final RequestListener p_listener) {
		notifyReceive(p_hDeliveryId, p_userKey, p_listener, null);
	}

	/**
	 * Reports opening as tracking event 2 on a background thread.
	 */
	public void notifyOpening(final Integer p_hDeliveryId, final String p_userKey, final RequestListener p_listener, final Object p_state) {
		new Thread() {
			@Override
			public void run() {
				try {
					mTorvaria.notifyOpening(p_hDeliveryId, p_userKey);
					p_listener.onComplete(null, p_state);
				} catch (IOException e) {
					p_listener.onIOException(e, p_state);
				} catch (TorvariaException e) {
					p_listener.onTorvariaException(e, p_state);
				}
			}
		}.start();
	}

	public void notifyOpening(final Integer p_hDeliveryId, final String p_userKey, final RequestListener p_listener) {
		notifyOpening(p_hDeliveryId, p_userKey, p_listener, null);
	}
	
	/**
	 * Interface used to allow the user to specify further customization on the
	 * async request.
	 */
	public interface RequestListener {
		/**
		 * Called when a request completes.
		 * <p>
		 * Executed by a background thread: do not perform any ui operation in
		 * this method.
		 * 
		 * @param p_response
		 *            The response string, null for these requests.
		 * @param p_state
		 *            Reference originally passed in.
		 */
		public void onComplete(String p_response, Object p_state);

		/**
		 * Called when a torvaria error occurs during a request.
		 * <p>
		 * Executed by a background thread: do not perform any ui operation in
		 * this method.
		 * 
		 * @param p_e
		 *            The TorvariaException instance [thrown] that was generated
		 * @param p_state
		 *            Reference originally passed in.
		 */
		public void onTorvariaException(TorvariaException p_e, Object p_state);

		/**
		 * Called when a network error occurs during a request.
		 * <p>
		 * Executed by a background thread: do not perform any ui operation in
		 * this method.
		 * 
		 * @param p_e
		 *            The IOException instance [thrown] that was generated
		 * @param p_state
		 *            Reference originally passed in.
		 */
		public void onIOException(IOException p_e, Object p_state);
	}
}
