package com.torvaria.android.v1;

/**
 * An error of the marketing SDK: a local check or a code the server answered with "Error=N". The
 * message is the code's description, followed by any additional information.
 */
public class TorvariaException extends Exception {

	public TorvariaException(int p_errorCode) {
		this(p_errorCode, null);
	}

	public TorvariaException(int p_errorCode, String p_additionnalInfos) {
		// Extra information follows after ": ", for example the description, then ": timeout".
		super(describe(p_errorCode) + (p_additionnalInfos == null ? "" : ": " + p_additionnalInfos));
	}

	/**
	 * An unknown code is described by the unknown-error text followed by the code, for example
	 * "Unknow error 42".
	 */
	private static String describe(int p_errorCode) {
		String desc = TorvariaExceptionDesc.getErrorDesc(p_errorCode, null);
		// A known code's description is used as is. The code number is appended only in the
		// unknown-code fallback.
		return desc != null ? desc : TorvariaExceptionDesc.getErrorDesc(p_errorCode) + p_errorCode;
	}
}
