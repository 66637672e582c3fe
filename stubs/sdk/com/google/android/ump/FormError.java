// Stand-in for Google's consent SDK, which is not served here: an error from a consent form.
package com.google.android.ump;

public class FormError {
}
