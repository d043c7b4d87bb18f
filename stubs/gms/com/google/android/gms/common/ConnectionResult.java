// Stand-in for Google Play services' ConnectionResult (the Play services app is not on these machines).
package com.google.android.gms.common;

public class ConnectionResult {
    private final String errorMessage;

    /**
     * This stub takes a message; Play services' ConnectionResult takes an error code.
     */
    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
