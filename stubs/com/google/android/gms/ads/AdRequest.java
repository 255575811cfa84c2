// Stand-in for the ads SDK's AdRequest: an ad service is not rebuilt here, and a request carries
// nothing.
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
