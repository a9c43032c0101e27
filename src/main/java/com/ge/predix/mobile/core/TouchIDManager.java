package com.ge.predix.mobile.core;

public class TouchIDManager implements TouchID {

    @Override
    public boolean isSupported() {
        // Always reports unsupported, so validate is never expected to be reached through
        // TouchIDService's support check.
        return false;
    }

    @Override
    public String getSupportedReason() {
        return "Fingerprint authentication not supported";
    }

    @Override
    public void validate(String prompt, TouchIDCallback touchIDCallback) {
        // NO NEED TO IMPLEMENT
    }

}
