/*
 * Puts the app's brand image into an ImageView. On API 28 and newer devices that are not low-RAM
 * it prefers a drawable decoded with ImageDecoder, started if it animates. Otherwise, or when
 * decoding fails, it falls back to the static app_logo drawable.
 */
package com.norsatix.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

public final class BrandLoader {
    public static void apply(ImageView view) {
        int logo = view.getResources().getIdentifier("app_logo", "drawable", view.getContext().getPackageName());
        ActivityManager activityManager = (ActivityManager) view.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        // A null ActivityManager counts as not low-RAM, so the decoded path is still tried in that
        // case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (activityManager == null || !activityManager.isLowRamDevice())) {
            try {
                Api28.apply(view);
                return;
            } catch (Throwable error) {
                Log.w("NorsatixTV", "Using static brand loader", error);
            }
        }
        view.setImageResource(logo);
    }

    private static class Api28 {
        /**
         * Lives in its own nested class so the ImageDecoder and AnimatedImageDrawable calls run
         * only after the version check in apply passes.
         */
        static void apply(ImageView view) throws Exception {
            int motion = view.getResources().getIdentifier("player_loader_sweep", "drawable", view.getContext().getPackageName());
            Drawable loader = ImageDecoder.decodeDrawable(ImageDecoder.createSource(view.getResources(), motion));
            view.setImageDrawable(loader);
            // An animated resource decodes to an AnimatedImageDrawable, which must be started to
            // play; any other result is shown as a still image.
            if (loader instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) loader).start();
            }
        }
    }
}
