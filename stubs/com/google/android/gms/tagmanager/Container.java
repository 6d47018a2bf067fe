// Stand-in for Google Tag Manager's Container (Tag Manager is not served): the version of a
// container read from a JSON resource {"version": "..."}.
package com.google.android.gms.tagmanager;

public class Container {
    private final String mVersion;

    Container(String version) {
        mVersion = version;
    }

    String getVersion() {
        return mVersion;
    }
}
