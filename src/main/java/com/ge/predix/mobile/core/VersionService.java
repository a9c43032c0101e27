package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestCompleteOnReturn;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.network.ServiceSession;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Exposes connector server version through REST API via an annotated service
 */

@RequestMapping("/version")
public class VersionService {

	private static List<VersionAddendumProvider>  addendumProviders = null;

	/**
	 * @deprecated Use VersionInfo.addVersionAddendumProvider
	 *
	 * Adds an VersionAddendumProvider to be called on request to version
	 * @param addendumProvider VersionAddendumProvider to be added
	 */
	@Deprecated
	public static void addVersionServiceAddendumProvider(VersionAddendumProvider addendumProvider) {
		// Forwards to the shared set in VersionInfo, so providers registered here also appear in
		// getAllVersions output.
		VersionInfo.addVersionAddendumProvider(addendumProvider);
	}

	/**
	 * GET request for version information
	 *
	 * @param serviceSession {@link ServiceSession} corresponding to the request initiated by the client
	 */
	@RequestMapping(
			value = "/",
			method = RequestMethod.GET)
	@RequestCompleteOnReturn
	public void get(ServiceSession serviceSession) {

		// create hashmap of all versions for the current configuration
		VersionInfo info = new VersionInfo();
		// A new VersionInfo per request still sees all providers currently registered, because the
		// set is static. Values become a flat JSON object, encoded with the platform default
		// charset.
		Map<String, String> versionInfo = info.getAllVersions();

		// convert to json
		JSONObject jsonReturn = new JSONObject(versionInfo);

		// return
		serviceSession.dataReturn(jsonReturn.toString().getBytes());
	}
}
