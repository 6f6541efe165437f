/*
 * A TextView that loads a font from a bundled asset in each of its constructors. Every instance
 * reads the asset again.
 */
package nordadex.cloudio.droid100.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DpzTextView extends TextView {

    public DpzTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    public DpzTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DpzTextView(Context context) {
        super(context);
        init();
    }

    public void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "duepuntozero_regular.otf");
        // Style 1 is Typeface.BOLD; if the font has no bold face, the two-argument setTypeface
        // fakes bold.
        setTypeface(tf , 1);
    }
}
