/*
 * Lists the license kinds with integer codes and turns a text name into one of them; the codes
 * skip 3 and 4, so they are not ordinal positions.
 */
package com.braterio.logfaces.server.lic;

public enum LicenseType {
    unknown(-1),
    trial(1),
    personal(2),
    enterprise(5),
    oem(6),
    community(7),
    site(8),
    globalsite(9),
    developer(10);

    int type;

    LicenseType(int t) {
        type = t;
    }

    /**
     * Compares the name case-insensitively with each constant's text, so "SITE" gives site; null
     * or any other text, including "site " with a trailing space, gives unknown rather than an
     * exception.
     */
    public static LicenseType toLicenseType(String typeStr) {
        if (typeStr == null) return unknown;
        else if (typeStr.compareToIgnoreCase("trial") == 0) return trial;
        else if (typeStr.compareToIgnoreCase("personal") == 0) return personal;
        else if (typeStr.compareToIgnoreCase("enterprise") == 0) return enterprise;
        else if (typeStr.compareToIgnoreCase("oem") == 0) return oem;
        else if (typeStr.compareToIgnoreCase("community") == 0) return community;
        else if (typeStr.compareToIgnoreCase("site") == 0) return site;
        else if (typeStr.compareToIgnoreCase("globalsite") == 0) return globalsite;
        else if (typeStr.compareToIgnoreCase("developer") == 0) return developer;
        else return unknown;
    }
}
