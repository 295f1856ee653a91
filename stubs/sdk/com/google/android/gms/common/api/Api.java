/*
 * Stand-in for Google Play services: an API a client can be built with, typed by its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
