// Stand-in for an ad network's banner view: the project's ad network is not rebuilt here, so this
// is a plain amber box with the word "Ad". No real ads, no network.
package standin.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAdView extends TextView {
    public BannerAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFC107);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
