// Stand-in for Google Play services' OAuth Scope (not served by any registry here): only the type
// of Drive.SCOPE_APPFOLDER, handed to GoogleApiClient.Builder.addScope.
package com.google.android.gms.common.api;

public final class Scope {
}
