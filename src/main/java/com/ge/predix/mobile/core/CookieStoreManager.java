package com.ge.predix.mobile.core;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import com.ge.predix.mobile.logging.PredixSDKLogger;

/**
 * A CookieManager that keeps host names with "_" (which java.net.URI does not take as hosts)
 * under a marker, restores the persisted cookies when created, and persists them after each change.
 */
class CookieStoreManager extends CookieManager {

    /**
     * Stands in for "_" in host names, which java.net.URI does not parse as hosts.
     */
    private static final String UNDERSCORE_FIX = "underscorefix--predix";

    CookieStoreManager(CookieStore store, CookiePolicy policy, CookiePersister persister) {
        // A null store falls back to the in-memory store of a fresh CookieManager. Either store is
        // wrapped, so every change is persisted.
        super(persistingStore(store != null ? store : new CookieManager().getCookieStore(), persister), policy);
        // Runs after super(), so restored cookies go into the wrapping store.
        persister.restoreCookies(getCookieStore());
    }

    private static CookieStore persistingStore(CookieStore store, final CookiePersister persister) {
        return new FixCookieHosts(store) {
            @Override
            public void add(URI uri, HttpCookie cookie) {
                // Domains come back from the store with "_"; they are matched under the marker.
                if (cookie.getDomain() != null) {
                    cookie.setDomain(cookie.getDomain().replace("_", UNDERSCORE_FIX));
                }
                super.add(uri, cookie);
                // The whole store is persisted after every single change.
                persister.persistCookies(this);
            }

            @Override
            public boolean remove(URI uri, HttpCookie cookie) {
                boolean removed = super.remove(uri, cookie);
                persister.persistCookies(this);
                return removed;
            }

            @Override
            public boolean removeAll() {
                boolean removed = super.removeAll();
                persister.persistCookies(this);
                return removed;
            }
        };
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // The fixed URI has a host, so cookies without a domain get one.
        super.put(getFixedURI(uri), responseHeaders);
    }

    /**
     * Returns the URI with each "_" of its authority replaced by the marker that FixCookieHosts
     * turns back into "_"; URIs whose host java.net.URI already reads are returned as they are.
     */
    static URI getFixedURI(URI uri) {
        // Returned unchanged when null, when java.net.URI already reads a host, or when there is
        // no authority to fix.
        if (uri == null || uri.getHost() != null || uri.getRawAuthority() == null) {
            return uri;
        }
        String uriString = uri.toString();
        int end = uriString.indexOf(uri.getRawAuthority()) + uri.getRawAuthority().length();
        try {
            return new URI(uriString.substring(0, end).replace("_", UNDERSCORE_FIX) + uriString.substring(end));
        } catch (URISyntaxException e) {
            // On failure the original URI is used, so cookies for that host get no domain from it.
            PredixSDKLogger.error(CookieStoreManager.class.getName(), "Could not fix URI " + uri, e);
            return uri;
        }
    }
}
