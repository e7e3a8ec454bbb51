/*
 * Maps each licensable feature to a fixed integer code, held in the package-visible type field;
 * UNKNOWN uses -1.
 */
package com.braterio.logfaces.server.lic;

public enum FeatureType {
    UNKNOWN(-1),
    DATABASE(1),
    EXTERNAL_DATABASE(2),
    MULTIDAY_DATABASE(3),
    REPORTING(4),
    REMOTING(5),
    MULTIUSER(6),
    APIUSER(7),
    SECURITY(8),
    TRIGGERS(9),
    PAIRING(10),
    BOUNCERS(11);
    int type;
    FeatureType(int t) {
        type = t;
    }
}
