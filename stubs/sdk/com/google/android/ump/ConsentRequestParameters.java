// Stand-in for Google's consent SDK, which is not served here: the parameters of a consent request.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) { return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
