// Stand-in for the ad SDK's AdRequest: the ad SDK is served by no registry here.
// Only what ActivityMain calls: new AdRequest.Builder().build().
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
