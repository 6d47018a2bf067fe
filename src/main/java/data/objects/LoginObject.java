/*
 * Holds login credentials and app identifiers as public fields; instances come only from
 * LoginObjectBuilder, because both constructors are private.
 */
package data.objects;

import domain.jurisdiction.JurisdictionIdentifier;

public class LoginObject {
	public String udi;
	public String pinHash;
	public String sessionToken;
	public String applicationId;
	public String productEntityName;



	/**
	 * Leaves applicationId and productEntityName null; the five-argument constructor fills them.
	 */
	private LoginObject(String udi, String pinHash, String sessionToken) {
		super();
		this.udi = udi;
		this.pinHash = pinHash;
		this.sessionToken = sessionToken;
	}

	private LoginObject(String udi, String pinHash, String sessionToken,
			String applicationId, String productEntityName) {
		this(udi, pinHash, sessionToken);
		this.applicationId = applicationId;
		this.productEntityName = productEntityName;
	}

	public static class LoginObjectBuilder {
		private String pinHash;
		private String pinUdi;
		private String ssoid;

		public LoginObjectBuilder setPinUdi(String pinUdi) {
			this.pinUdi = pinUdi;
			return this;
		}

		public LoginObjectBuilder setPinHash(String pinHash) {
			this.pinHash = pinHash;
			return this;
		}

		public LoginObjectBuilder setSsoid(String ssoid) {
			this.ssoid = ssoid;
			return this;
		}

		public LoginObject createLoginObject() {
			// Both identifiers get the same text: the fixed prefix plus the jurisdiction reported
			// when the object is built.
			String applicationId = "sample-android-app-" + JurisdictionIdentifier.jurisdiction();
			String productEntityName = "sample-android-app-" + JurisdictionIdentifier.jurisdiction();
			// ssoid becomes sessionToken; builder fields never set stay null.
			return new LoginObject(pinUdi, pinHash, ssoid, applicationId, productEntityName);
		}

	}

}
