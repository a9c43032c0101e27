package com.ge.predix.mobile.core;

public class TouchIDManager implements TouchID {

    @Override
    public boolean isSupported() {
        // Always reports unsupported: the JVM has no fingerprint reader.
        return false;
    }

    @Override
    public String getSupportedReason() {
        return "Fingerprint authentication not supported";
    }

    @Override
    public void validate(String prompt, TouchIDCallback touchIDCallback) {
        // No fingerprint reader: the caller is answered that the check is unsupported.
        touchIDCallback.onComplete(false, false, getSupportedReason());
    }

}
