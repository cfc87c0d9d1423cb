/*
 * Stand-in for android-gif-drawable's GifImageView (its GifDrawable can't load its native code here):
 * an ImageView that shows the GIF named by android:src or setImageResource as a GifDrawable.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int src = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        if (src != 0) {
            setImageResource(src);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Every resource becomes a GifDrawable here, while the library falls back to a plain image
        // for non-GIFs.
        setImageDrawable(new GifDrawable(getResources(), resId));
    }
}
