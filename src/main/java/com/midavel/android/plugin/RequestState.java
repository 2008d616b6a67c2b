/*
 * The two outcomes a request can have, success or failure.
 */
package com.midavel.android.plugin;

public enum RequestState {
    Success, Failure
}
