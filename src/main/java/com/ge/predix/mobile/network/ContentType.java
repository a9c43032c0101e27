package com.ge.predix.mobile.network;

/**
 * Content types of service responses; toString gives the header value.
 */
enum ContentType {
    /**
     * toString returns this value, so the constant can be written straight into the header.
     */
    JSON("application/json"),
    Text("text/plain");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
