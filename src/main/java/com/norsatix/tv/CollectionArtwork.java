/*
 * Draws collection artwork as three stacked, tilted poster cards and hands the result to the Coil
 * image pipeline through reflection. bind first offers the holder to ReferenceGenres. For category
 * items only, it then reads the slug, decodes three asset posters once per slug into a shared
 * cache, and wraps them in StackDrawable. load builds an ImageRequest that targets the view and
 * enqueues it on the loader returned by NativeImageLoader.
 */
package com.norsatix.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public final class CollectionArtwork {
    /**
     * Keyed by slug and shared across threads. An entry is stored only after all three posters
     * decode without an exception, so a slug that failed is tried again on the next bind.
     */
    private static final ConcurrentHashMap<String, Bitmap[]> cache = new ConcurrentHashMap<>();

    public static void bind(Object viewHolder, String kind, Object item) {
        if (ReferenceGenres.bind(viewHolder, kind, item)) return;
        if (!"category".equals(kind)) return;
        try {
            ImageView image = (ImageView) ReactionStyle.field(viewHolder, "image");
            // The item is read through reflection, so any item whose public getSlug returns a
            // String works. Anything else throws, and the exception is logged below.
            String slug = (String) item.getClass().getMethod("getSlug").invoke(item);
            Bitmap[] posters = cache.get(slug);
            if (posters == null) {
                posters = new Bitmap[3];
                for (int index = 0; index < 3; index++) {
                    // The assets are named collections/<slug>-0.jpg through -2.jpg; if any one is
                    // missing, the open throws and the whole bind stops.
                    try (InputStream input = image.getContext().getAssets().open("collections/" + slug + "-" + index + ".jpg")) {
                        posters[index] = BitmapFactory.decodeStream(input);
                    }
                }
                cache.put(slug, posters);
            }
            // FIT_XY sets the drawable's bounds to the whole view, and StackDrawable lays
            // everything out as fractions of those bounds.
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            load(image, new StackDrawable(posters));
        } catch (Exception error) {
            Log.e("NorsatixArtwork", "Collection artwork unavailable", error);
        }
    }

    /**
     * Every class and method here is looked up by name on each call, so a missing class or a
     * changed signature reaches the caller as an exception.
     */
    public static void load(ImageView image, Drawable data) throws Exception {
        Class<?> builderClass = Class.forName("coil.request.ImageRequest$Builder");
        Object builder = builderClass.getConstructor(Context.class).newInstance(image.getContext());
        builderClass.getMethod("data", Object.class).invoke(builder, data);
        builderClass.getMethod("target", ImageView.class).invoke(builder, image);
        Object request = builderClass.getMethod("build").invoke(builder);
        Class<?> loaderClass = Class.forName("com.daldeno.nativescreen.NativeImageLoader");
        Object singleton = loaderClass.getField("INSTANCE").get(null);
        Object loader = loaderClass.getMethod("get", Context.class).invoke(singleton, image.getContext());
        Class.forName("coil.ImageLoader").getMethod("enqueue", Class.forName("coil.request.ImageRequest")).invoke(loader, request);
    }

    private static final class StackDrawable extends Drawable {
        private final Bitmap[] posters;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        StackDrawable(Bitmap[] posters) { this.posters = posters; }

        @Override public void draw(Canvas canvas) {
            float width = getBounds().width(), height = getBounds().height();
            // setColor makes the paint opaque, so the alpha set on the drawable is put back after it.
            int alpha = paint.getAlpha();
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.drawColor(Color.rgb(19, 22, 22));
            // Cards are painted from index 2 down to 0, so card 0 ends up on top. For a 200 px
            // wide view the left edges are 20, 54 and 88 px, each card is 80 px wide, and the
            // rotations are -7, 0 and +7 degrees about each card's centre.
            for (int index = 2; index >= 0; index--) {
                float left = width * (0.10F + index * 0.17F), top = height * (0.08F + index * 0.025F);
                RectF card = new RectF(left, top, left + width * 0.40F, height * 0.87F - index * height * 0.025F);
                canvas.save();
                canvas.rotate((index - 1) * 7F, card.centerX(), card.centerY());
                paint.setColor(Color.rgb(224, 193, 115));
                paint.setAlpha(alpha);
                canvas.drawRoundRect(card, 5F, 5F, paint);
                // Shrinking the card by 2 px before clipping leaves a 2 px ring of the filled
                // rounded rectangle showing as a border around the poster.
                card.inset(2F, 2F);
                Path clip = new Path();
                clip.addRoundRect(card, 4F, 4F, Path.Direction.CW);
                canvas.clipPath(clip);
                Bitmap poster = posters[index];
                // Centre-crops the poster to the card's aspect ratio. Example: a 1000x1500 poster
                // into a card with ratio 0.506 gives cropWidth 759 and cropHeight 1500, so the
                // source rectangle runs from (120, 0) to (879, 1500).
                float target = card.width() / card.height();
                int sourceWidth = poster.getWidth(), sourceHeight = poster.getHeight();
                int cropWidth = Math.min(sourceWidth, (int) (sourceHeight * target));
                int cropHeight = Math.min(sourceHeight, (int) (sourceWidth / target));
                Rect source = new Rect((sourceWidth - cropWidth) / 2, (sourceHeight - cropHeight) / 2,
                        (sourceWidth + cropWidth) / 2, (sourceHeight + cropHeight) / 2);
                canvas.drawBitmap(poster, source, card, paint);
                // Restoring here drops this card's rotation and clip before the next card is
                // drawn.
                canvas.restore();
            }
            paint.setColor(Color.rgb(255, 224, 138));
            paint.setAlpha(alpha);
            // Draws three dots at 83, 87.5 and 92 percent of the width and 48 percent down, each
            // with a radius of 1.2 percent of the width.
            for (int dot = 0; dot < 3; dot++) canvas.drawCircle(width * (0.83F + dot * 0.045F), height * 0.48F, width * 0.012F, paint);
            canvas.restore();
        }

        @Override public void setAlpha(int value) { paint.setAlpha(value); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Reported opaque because draw fills the area with the background colour before drawing
         * the cards.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
