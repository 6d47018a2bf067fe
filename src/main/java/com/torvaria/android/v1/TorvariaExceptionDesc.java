/*
 * Maps Torvaria's numeric error codes to English descriptions through a SparseArray that is filled
 * on the first lookup. getErrorDesc returns the text for a code, or the given fallback when the
 * code has no entry. The one-argument form falls back to the unknown-error message.
 */
package com.torvaria.android.v1;

import android.util.SparseArray;

class TorvariaExceptionDesc {
	public static final String E_UNKNOW_INTEGRATION_KEY_STR = "Torvaria doesn't know this integration key (application uuid)";
	public static final String E_MISSING_PARAMETER_STR = "A parameter is missing";
	public static final String E_INTERNAL_ERROR_STR = "Internal error";
	public static final String E_MISFORMATED_REQUEST_STR = "Misformated request";
	public static final String E_HTTP_FAULT_STR = "The HTTP server returned an HTTP error code";
	public static final String E_MALFORMED_RESPONSE_STR = "The server returned a malformed response";
	public static final String E_MISSING_MARKETING_SERVER_HOST_STR = "Torvaria marketing server host is missing";
	public static final String E_MISSING_TRACKING_SERVER_HOST_STR = "Torvaria tracking server host is missing";
	public static final String E_MISSING_APP_UUID_STR = "Torvaria integration key (application uuid) is missing";
	public static final String E_REQUEST_TIMEOUT_STR = "The request duration exceeded that of the timeout";
	public static final String E_REQUEST_CANCELLED_STR = "The request was cancelled by the application";
	public static final String E_REQUEST_INTERRUPTED_STR = "The request was interrupted by the application";
	public static final String E_REQUEST_FAULT_STR = "Error during the request";
	private static final String E_UNKNOW_MSG = "Unknow error ";
	/**
	 * Stays null until the first getErrorDesc call; after it is filled, it is never changed.
	 */
	private static SparseArray<String> errorDesc;

	public static synchronized String getErrorDesc(Integer p_errorCode, String p_additionnalInfos) {
		// Initialization is lazy and synchronized, so a concurrent first call never reads the map
		// while it is being filled.
		if (errorDesc == null)
			initErrorMap();
		// SparseArray.get returns the second argument when the key is absent. The Integer is
		// unboxed here, so a null code throws NullPointerException.
		return errorDesc.get(p_errorCode, p_additionnalInfos);
	}

	public static String getErrorDesc(Integer p_errorCode) {
		// Any code without an entry, such as 4 or 24, returns E_UNKNOW_MSG.
		return getErrorDesc(p_errorCode, E_UNKNOW_MSG);
	}

	/**
	 * Codes 20, 21, 23 and 24 come from local checks in Torvaria. Code 24 has no entry, so it falls
	 * back to the unknown message.
	 */
	private static void initErrorMap() {
		errorDesc = new SparseArray<String>();
		// Torvaria does not raise codes 1 to 3 itself; they reach it only as an Error=n reply from
		// the server.
		errorDesc.put(1, E_UNKNOW_INTEGRATION_KEY_STR);
		errorDesc.put(2, E_MISSING_PARAMETER_STR);
		errorDesc.put(3, E_INTERNAL_ERROR_STR);
		// Torvaria raises 6 when the reply is neither Success nor Error=n, 7 on a non-200 HTTP
		// status, and 8 when the reply has no line.
		errorDesc.put(6, E_MISFORMATED_REQUEST_STR);
		errorDesc.put(7, E_HTTP_FAULT_STR);
		errorDesc.put(8, E_MALFORMED_RESPONSE_STR);
		errorDesc.put(20, E_MISSING_MARKETING_SERVER_HOST_STR);
		errorDesc.put(21, E_MISSING_TRACKING_SERVER_HOST_STR);
		errorDesc.put(23, E_MISSING_APP_UUID_STR);
		errorDesc.put(30, E_REQUEST_TIMEOUT_STR);
		errorDesc.put(31, E_REQUEST_CANCELLED_STR);
		errorDesc.put(32, E_REQUEST_INTERRUPTED_STR);
		errorDesc.put(33, E_REQUEST_FAULT_STR);
	}
}
