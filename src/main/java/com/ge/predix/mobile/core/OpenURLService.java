package com.ge.predix.mobile.core;

import com.ge.predix.mobile.annotations.RequestCompleteOnReturn;
import com.ge.predix.mobile.annotations.RequestMapping;
import com.ge.predix.mobile.annotations.RequestParam;
import com.ge.predix.mobile.enums.ParamLocation;
import com.ge.predix.mobile.enums.RequestMethod;
import com.ge.predix.mobile.exceptions.BadRequestException;
import com.ge.predix.mobile.exceptions.InternalServerErrorException;
import com.ge.predix.mobile.exceptions.NotImplementedException;
import com.ge.predix.mobile.logging.PredixSDKLogger;
import com.ge.predix.mobile.platform.CustomSchemeHandler;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Provides a REST service for invoking custom scheme URL's in a platform specific way
 */
@RequestMapping(value = "/openurl")
public class OpenURLService {

    @Inject
    Platform platform;

    /**
     * Invokes the custom scheme URL specified
     *
     * @param schemeURI The custom URL scheme to be opened
     */
    @RequestMapping(value = "*", method = RequestMethod.POST)
    @RequestCompleteOnReturn
    public void openScheme(@RequestParam(value = "url", location=ParamLocation.BODY) String schemeURI)
            throws NotImplementedException, InternalServerErrorException, BadRequestException
    {

        //Retrieve CustomSchemeHandler, if available
        CustomSchemeHandler handler = platform.getCustomSchemeHandler();

        // Platforms without a scheme handler answer with NotImplementedException rather than
        // failing silently.
        if (handler == null) {
            throw new NotImplementedException("The WindowView implementation does not implement a CustomSchemeHandler");
        }

        // A malformed URL is logged and answered as a client error.
        URI uri = getUri(schemeURI);
        if (uri == null) {
            throw new BadRequestException("Invalid url: " + schemeURI);
        }

        //Verify that the scheme can be handled and start it
        if (handler.canHandleURLScheme(uri)) {
            handler.openURLScheme(uri);
        } else {
            // A URL the handler refuses surfaces as a server error, not as a client error.
            throw new InternalServerErrorException();
        }
    }

    private URI getUri(String schemeURI) {
        URI uri = null;
        try {
            uri = new URI(schemeURI);
        } catch (URISyntaxException e) {
            PredixSDKLogger.error(getClass().getName(), "Could not create URI for scheme: " + schemeURI, e);
        }
        return uri;
    }
}
