package com.ge.predix.mobile.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects a request body written by the client of a PMAPIURLConnection.
 */
class StringOutputStream extends ByteArrayOutputStream {

    int length() {
        return size();
    }

    String getOutput() {
        // The bytes are always decoded as UTF-8.
        return new String(toByteArray(), StandardCharsets.UTF_8);
    }
}
