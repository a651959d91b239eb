/*
 * Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
 * The stand-in client always connects, so it never makes one.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
