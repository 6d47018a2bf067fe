package data.objects;

/**
 * 
 * Maintains status on whether or not there is a login process in progress
 *
 */
public class LoginStatus {
	/**
	 * Starts false until a login sets it.
	 */
	private boolean loginInProgress;

	public boolean isLoginInProgress() {
		return loginInProgress;
	}

	public void setLoginInProgress(boolean loginInProgress) {
		this.loginInProgress = loginInProgress;
	}

}
