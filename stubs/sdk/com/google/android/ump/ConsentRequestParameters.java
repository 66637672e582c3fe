// Stand-in for Google's consent SDK, which is not served here: the parameters of a consent request.
package com.google.android.ump;

public final class ConsentRequestParameters {
    final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAgeOfConsent) { this.underAgeOfConsent = underAgeOfConsent; }

    public static final class Builder {
        private boolean underAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) { this.underAgeOfConsent = underAgeOfConsent; return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(underAgeOfConsent); }
    }
}
