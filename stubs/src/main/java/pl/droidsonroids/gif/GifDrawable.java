/*
 * Stand-in for android-gif-drawable's GifDrawable: its native decoder is built for Android only and
 * can't load on this JVM. It shows the GIF as a still bitmap; start() and stop() only mark it running.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable implements Animatable {
    private boolean running;

    /**
     * Unlike the library's constructor, this one declares no IOException.
     */
    public GifDrawable(Resources res, int id) {
        super(res, BitmapFactory.decodeStream(res.openRawResource(id)));
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
