// Stand-in for Google Play services' Drive entry point (not served by any registry here): only
// the members the app calls. Data lives in memory in DriveAppFolder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api();
    public static final Scope SCOPE_APPFOLDER = new Scope();
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
