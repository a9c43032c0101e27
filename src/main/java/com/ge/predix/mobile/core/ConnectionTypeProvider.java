package com.ge.predix.mobile.core;

/**
 * Tells the kind of network connection the device has, on request and on change.
 */
public interface ConnectionTypeProvider {

    ConnectionType getConnectionType();

    void listenToConnectionType(ConnectionTypeChanged listener);

    interface ConnectionTypeChanged {
        void typeChanged(ConnectionType type);
    }

    enum ConnectionType {
        /**
         * Undetermined means the type is not known yet, which is not the same as Offline.
         */
        Wifi, Cell, Offline, Undetermined
    }
}
