package com.ge.predix.mobile.core;

import java.io.Serializable;
import java.net.HttpCookie;

/**
 * A serializable copy of an HttpCookie. The expiry is kept as a point in time, so a cookie read
 * back later has only the rest of its lifetime left.
 */
class SerializableHttpCookie implements Serializable {

    /**
     * Change this when the field set changes. A mismatch makes older serialized cookies fail to
     * read with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String comment;
    private final String commentURL;
    private final String domain;
    private final String path;
    private final String portlist;
    private final int version;
    private final boolean secure;
    private final boolean httpOnly;
    private final boolean discard;
    /**
     * maxAge is in seconds and expiresAt in milliseconds since the epoch. An expiresAt of -1 marks
     * a session cookie.
     */
    private final long maxAge;
    private final long expiresAt;

    SerializableHttpCookie(HttpCookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        commentURL = cookie.getCommentURL();
        domain = cookie.getDomain();
        path = cookie.getPath();
        portlist = cookie.getPortlist();
        version = cookie.getVersion();
        secure = cookie.getSecure();
        httpOnly = cookie.isHttpOnly();
        discard = cookie.getDiscard();
        maxAge = cookie.getMaxAge();
        // A negative max age is a session cookie, which has no expiry time.
        expiresAt = maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000;
    }

    HttpCookie getCookie() {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setComment(comment);
        cookie.setCommentURL(commentURL);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setPortlist(portlist);
        cookie.setVersion(version);
        cookie.setSecure(secure);
        cookie.setHttpOnly(httpOnly);
        cookie.setDiscard(discard);
        // Gives the remaining seconds, rounded down and never below 0. For example, a max age of
        // 3600 read back 1000 seconds later gives 2600. An expired cookie gets 0, and a session
        // cookie keeps its negative max age.
        cookie.setMaxAge(expiresAt < 0 ? maxAge : Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000));
        return cookie;
    }

    // Same identity as HttpCookie: name and domain ignoring case, and path.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SerializableHttpCookie)) {
            return false;
        }
        SerializableHttpCookie other = (SerializableHttpCookie) o;
        return name.equalsIgnoreCase(other.name)
                && (domain == null ? other.domain == null : domain.equalsIgnoreCase(other.domain))
                && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        // Lowercased to match equalsIgnoreCase, so equal cookies get equal hashes.
        return name.toLowerCase().hashCode()
                + (domain == null ? 0 : domain.toLowerCase().hashCode())
                + (path == null ? 0 : path.hashCode());
    }
}
