package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestCompleteOnReturn;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.enums.ParamLocation;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.enums.WaitState;
import com.ge.predix.mobile.exceptions.BadRequestException;
import com.ge.predix.mobile.exceptions.InternalServerErrorException;
import com.ge.predix.mobile.exceptions.NotFoundException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.network.ServiceSession;
import com.ge.predix.mobile.platform.WaitStateModel;
import com.ge.predix.mobile.platform.WindowView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Entry-point to the server for the core WindowPlugin, which handles WindowView API calls
 */
@UsesDaggerFactory
@RequestMapping("/window")
class WindowService {

	/**
	 * The platform singleton is read at field initialisation. The constructor then copies
	 * dbManager and windowView once, so later changes on the platform are not seen here.
	 */
	Platform platform = PlatformImpl.getInstance();
	DBManager dbManager;
	WindowHandler windowHandler = new WindowHandler();
	WindowView windowView;

	/**
	 * Creates a WindowService from the platform instance
	 *
	 */
	public WindowService() {
		dbManager = platform.getDbManager();
		windowView = platform.windowView();
	}

	@RequestMapping(
		value="/pane",
		method=RequestMethod.POST)
	@RequestCompleteOnReturn
	public void pane(@RequestParam(value="webapp", location = ParamLocation.QUERY) String appId) throws InternalServerErrorException, NotFoundException {
		PredixSDKLogger.trace("WindowService: received POST on pane.");
		PredixSDKLogger.trace("WindowService: webApp: " + appId);
		// Checked on every call, because the manager captured at construction may be null.
		if(dbManager == null) {
			throw new InternalServerErrorException("Database manager has not been initialized before the pane service can be called");
		}
		
		WindowHandler.WindowStatusCode result = windowHandler.loadWebAppForAppId(appId, platform, dbManager);
		if(result==WindowHandler.WindowStatusCode.Success) {
			PredixSDKLogger.trace(this, "webApp: " + appId + " loaded!");
		} else {
			// Every failure becomes a 404. DocumentRetrievalError gets its own message, and any
			// other non-success status gets the path message.
			String exceptionMessage = "Path to web app could not be determined";
			if (result == WindowHandler.WindowStatusCode.DocumentRetrievalError) {
				exceptionMessage = "An error occurred while trying to retrieve the web app document";
			}
			throw new NotFoundException(exceptionMessage);
		}
	}

	/**
	 * Light-weight execution path for displaying a full-screen, non-html error message to the WebView
	 *
	 * @param errorMessage error message to display
	 * @param route retry route to display
	 * @param method retry method to display
	 * @throws InternalServerErrorException
	 */
	@RequestMapping(
		value="/showseriouserrorpage",
		method=RequestMethod.POST)
	@RequestCompleteOnReturn
	public void showSeriousErrorPage(
			@RequestParam(value="e", required=false) String errorMessage,
			@RequestParam(value="route", required=false) String route,
			@RequestParam(value="method", required=false) String method)
					throws BadRequestException, InternalServerErrorException {

		// A route alone, or neither value, is allowed; a method without a route is rejected.
		if (method != null && route == null) {
			throw new BadRequestException("You must provide a route if you provide a method");
		}

		try {
			windowHandler.showSeriousErrorPage(platform, errorMessage, route, method);
		} catch (Exception alertException) {
			throw new InternalServerErrorException(alertException);
		}
	}

	/**
	 * Light-weight execution path for displaying a spinner to the WebView
	 *
	 * @param showSpinnerString show spinner means "on"
	 * @param message message to display in the waiting state
	 * @throws BadRequestException
	 */
	@RequestMapping(
		value="/spinner",
		method=RequestMethod.POST)
	@RequestCompleteOnReturn
	public void spinnerControl(
		@RequestParam(value="state", required=false) String showSpinnerString,
		@RequestParam(value="msg", required=false) String message) throws BadRequestException {

		// A missing state means show the spinner. A missing message becomes an empty string, so
		// the handler never receives null from here.
		showSpinnerString = showSpinnerString == null ? "on" : showSpinnerString;
		message = message == null ? "" : message;
		boolean showSpinner;
		// Accepts on/true and off/false, ignoring case; anything else is a bad request.
		if(!"on".equalsIgnoreCase(showSpinnerString) && !"true".equalsIgnoreCase(showSpinnerString)) {
			if(!"off".equalsIgnoreCase(showSpinnerString) && !"false".equalsIgnoreCase(showSpinnerString)) {
                throw new BadRequestException("The spinner parameter must have a value of \"on\" or \"off\"");
			}
			showSpinner = false;
		}
		else {
			showSpinner = true;
		}
		if(showSpinner) {
			windowHandler.showSpinner(windowView, message);
		} else {
			windowHandler.hideSpinner(windowView, message);
		}
	}

	/**
	 * To support hybrid page reloads, the web app needs a way to interrogate the native platform to
	 * determine the proper ui state, since the web context is reloaded with the page.
	 *
	 * @throws InternalServerErrorException
	 */
	@RequestMapping(
			value= "/spinner",
			method=RequestMethod.GET)
	@RequestCompleteOnReturn
	public void spinnerStatus(ServiceSession serviceSession) throws InternalServerErrorException {
		// The window view is the one captured at construction.
		if (windowView == null) throw new InternalServerErrorException("Window view not set!!!");
		final WaitStateModel waitStateModel = windowView.waitState();
		if (waitStateModel == null) throw new InternalServerErrorException("WindowView returned an invalid WaitStateModel");

		JSONObject json = new JSONObject(new HashMap<String, String>() {{
			// Only Waiting reports "on"; every other state reports "off".
			put("state", waitStateModel.waitState == WaitState.Waiting ? "on" : "off");
			put("msg", waitStateModel.message);
		}});
		serviceSession.response().setBodyAsJson(json);
	}
}
