package pt.inicial11.app;

import android.view.View;

/**
 * Pads a screen's root by the system bars, so the header bar sits below the status bar and the
 * bottom bars above the navigation bar.
 */
final class Insets {
    private Insets() {}

    @SuppressWarnings("deprecation")
    static void apply(View view) {
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
    }
}
