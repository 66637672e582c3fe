// Stand-in for the Google Mobile Ads SDK, which is not served here: a plain view that shows the
// word "Publicidade" as the placeholder banner once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize size;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(55, 65, 81));
        setBackgroundColor(Color.rgb(233, 235, 239));
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize size) { this.size = size; }

    public void loadAd(AdRequest request) {
        if (destroyed) return;
        setText("Publicidade");
        if (size != null) setMinHeight(Math.round(size.height * getResources().getDisplayMetrics().density));
    }

    public void destroy() { destroyed = true; setText(""); }
}
