/*
 * Mutable holder for a login reply: account and user ids, an authentication status and its raw
 * value, with checks for two status values.
 */
package data.objects;

public class LoginObjectResponse {

	public LoginObjectResponse() {
		super();

	}

	private String accountId;
	private String userId;

	private String authenticationStatus;

	private String rawAuthenticationValue;

	/**
	 * Comparison is exact and case-sensitive, so "ok" or a null status gives false.
	 */
	public boolean isOk() {
		return (authenticationStatus != null && authenticationStatus
				.equals("OK"));
	}

	public boolean isPasswordChange() {
		return (authenticationStatus != null && authenticationStatus
				.equals("ACCOUNT_PENDING_PASSWORD_CHANGE"));
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthenticationStatus() {
		return authenticationStatus;
	}

	public void setAuthenticationStatus(String authenticationStatus) {
		this.authenticationStatus = authenticationStatus;
	}

	public String getRawAuthenticationValue() {
		return rawAuthenticationValue;
	}

	public void setRawAuthenticationValue(String rawAuthenticationValue) {
		this.rawAuthenticationValue = rawAuthenticationValue;
	}

}
