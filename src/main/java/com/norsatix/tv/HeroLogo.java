/*
 * Replaces a hero item's text title with a remote logo image when the backend has one for the
 * post. bind makes sure a tagged ImageView exists above the title and resets the item to
 * title-only. It then looks up a logo URL from the post id and queues an image request through
 * Coil, built entirely by reflection. A per-bind token stored on the image lets only the latest
 * request's success swap the title for the logo.
 */
package com.norsatix.tv;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldeno.R;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class HeroLogo {
    /**
     * Any failure is logged. The visibility reset comes before every reflective step that can
     * fail, so in those cases the text title stays shown.
     */
    public static void bind(Object viewHolder, Object post) {
        try {
            TextView title = (TextView) ReactionStyle.field(viewHolder, "title");
            LinearLayout content = (LinearLayout) title.getParent();
            float density = title.getResources().getDisplayMetrics().density;
            ImageView found = content.findViewWithTag("norsatix-title-logo");
            // The logo view is created once per content layout and found again by its tag on later
            // binds, so recycled holders never get a second one.
            if (found == null) {
                found = new ImageView(title.getContext());
                found.setTag("norsatix-title-logo");
                found.setScaleType(ImageView.ScaleType.FIT_END);
                found.setAdjustViewBounds(true);
                content.addView(found, 0, new LinearLayout.LayoutParams(
                    (int)(280 * density), (int)(86 * density)));
            }
            ImageView image = found;
            image.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
            // Changing the layout params in place does not trigger a layout pass, hence the
            // explicit requestLayout; 44dp is the title-only height.
            content.getLayoutParams().height = (int)(44 * density);
            content.requestLayout();
            Method getPostId = post.getClass().getMethod("getPostId");
            getPostId.setAccessible(true);
            // String.valueOf turns a null id into the text "null" instead of throwing.
            String url = BackendBridge.heroLogo(String.valueOf(getPostId.invoke(post)));
            Object token = new Object();
            // A fresh token replaces any earlier one. A success from a request started by a
            // previous bind of this recycled view then fails the check in the listener and leaves
            // the layout alone.
            image.setTag(R.id.norsatix_logo_token, token);
            // With no URL, the title-only state set above is kept, and the new token also
            // neutralises any request still in flight.
            if (url.isEmpty()) return;
            image.setContentDescription(title.getText());
            Class<?> builderClass = Class.forName("coil.request.ImageRequest$Builder");
            Class<?> listenerClass = Class.forName("coil.request.ImageRequest$Listener");
            Object builder = builderClass.getConstructor(Context.class).newInstance(title.getContext());
            builderClass.getMethod("data", Object.class).invoke(builder, url);
            builderClass.getMethod("target", ImageView.class).invoke(builder, image);
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
                // Calls to Object methods reach the handler too. Returning null for hashCode or
                // equals would throw when unboxed, so they get identity-based answers.
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return "NorsaTixHeroListener";
                }
                // Only the current request's onSuccess switches to the logo at 96dp; every other
                // listener call does nothing and returns null.
                if (image.getTag(R.id.norsatix_logo_token) == token && method.getName().equals("onSuccess")) {
                    title.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    content.getLayoutParams().height = (int)(96 * density);
                    content.requestLayout();
                }
                return null;
            });
            builderClass.getMethod("listener", listenerClass).invoke(builder, listener);
            Object request = builderClass.getMethod("build").invoke(builder);
            Class<?> loaderClass = Class.forName("com.daldeno.nativescreen.NativeImageLoader");
            // Reads the static INSTANCE field, then asks it for the loader bound to this context.
            Object loader = loaderClass.getMethod("get", Context.class)
                .invoke(loaderClass.getField("INSTANCE").get(null), title.getContext());
            Class.forName("coil.ImageLoader").getMethod("enqueue", Class.forName("coil.request.ImageRequest"))
                .invoke(loader, request);
        } catch (Exception e) { Log.e("NorsatixHero", "Title logo unavailable", e); }
    }
}
