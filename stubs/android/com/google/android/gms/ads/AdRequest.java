// Stand-in for Google Mobile Ads' AdRequest (not served here). An ad service is not rebuilt: the
// request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
