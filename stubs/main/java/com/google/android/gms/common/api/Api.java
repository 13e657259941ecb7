// Stand-in for Google Play services' Api token (not served by any registry here): only the type
// of Drive.API, handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
