package com.ge.predix.mobile.core.authenticationInterface;

import com.ge.predix.mobile.core.PredixMobileConfiguration;
import com.ge.predix.mobile.core.UAAConfiguration;
import com.google.common.base.Objects;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Pairs the Predix Mobile host with its UAA configuration; the constructor rejects a null value
 * for either.
 */
public class PMAuthenticationConfiguration {
	
	private URI predixMobileHost;
	private UAAConfiguration uaaConfiguration;
	
	/** 
	 * Default configuration based on the Predix Mobile configuration
	 * @return a PM Authentication configuration from the Predix Mobile configuration
	 */
	public static PMAuthenticationConfiguration defaultConfiguration() throws URISyntaxException {
		// The default always turns on saved users for offline login and takes the biometric flag
		// from the Predix Mobile configuration.
		UAAConfiguration uaaConfiguration = UAAConfiguration.defaultConfiguration();
		uaaConfiguration.saveUserForOfflineLogin = true;
		uaaConfiguration.allowBiometricAuthentication = PredixMobileConfiguration.getAllowBiometricAuthentication();
		// Throws URISyntaxException if the configured endpoint is not a valid URI.
		return new PMAuthenticationConfiguration((new URI(PredixMobileConfiguration.getServerEndpoint())), uaaConfiguration);
	}
	
	/**
	 * Create a new PM authentication configuration for the configured server endpoint
	 * @param uaaConfiguration the UAA configuration to use
	 */
	public PMAuthenticationConfiguration(UAAConfiguration uaaConfiguration) throws URISyntaxException {
		this(new URI(PredixMobileConfiguration.getServerEndpoint()), uaaConfiguration);
	}
	
	
	public PMAuthenticationConfiguration(URI address, UAAConfiguration uaaConfiguration) {
		// An empty URI string is rejected the same way as null, with a NullPointerException.
		if (address == null || address.toString() == null || address.toString().length() == 0) {
			throw new NullPointerException("The Predix Mobile host can not be null and must have a valid host scheme!");
		} else if (uaaConfiguration == null) {
			throw new NullPointerException("The UAA configuration can not be null!");
		}
		this.predixMobileHost = address;
		this.uaaConfiguration = uaaConfiguration;
	}
	
	/**
	 * Returns the Predix Mobile host associated with this authentication configuration. This is the host that
	 * endpoints will be targeted for establishing a session. It is the web endpoint of the
	 * Mobile SDK host. For example http(s)://hostname:8443/ or nginxhostname
	 */
	public URI getPredixMobileHost() {
		return predixMobileHost;
	}
	
	/**
	 * Convenience method to return the current status of biometric authentication
	 */
	public boolean isAllowBiometricAuthentication() {
		// Reads the shared UAA configuration object, so changes made elsewhere show here.
		return uaaConfiguration.allowBiometricAuthentication;
	}
	
	/**
	 * This method enables biometric authentication in the UAA configuration.
	 * 
	 */
	public void enableBiometricAuthentication() {
		// Changes the held UAAConfiguration in place, which also affects any other holder of the
		// same instance.
		this.uaaConfiguration.allowBiometricAuthentication = true;
	}
	
	/**
	 * Get the UAA Configuration
	 */
	public UAAConfiguration getUAAConfiguration() {
		return this.uaaConfiguration;
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof PMAuthenticationConfiguration)) {
			return false;
		} else {
			PMAuthenticationConfiguration other = (PMAuthenticationConfiguration) obj;
			// UAAConfiguration.equals compares the UAA settings field by field, not the objects' identity.
			return Objects.equal(this.predixMobileHost, other.predixMobileHost) &&
					Objects.equal(this.uaaConfiguration, other.uaaConfiguration);
			
		}
	}
	
	@Override
	public int hashCode() {
	    return Objects.hashCode(this.predixMobileHost, this.uaaConfiguration);
	}
	
}
