/*
 * Configures a Media3 player object through reflection so that subtitles are decoded by text
 * renderers rather than parsed during extraction. It first installs a DefaultMediaSourceFactory
 * with extraction-time parsing turned off. It then installs a renderers factory proxy that turns
 * on legacy decoding for each TextRenderer. The player must expose setMediaSourceFactory and
 * setRenderersFactory with those Media3 parameter types, and any reflective failure is rethrown as
 * IllegalStateException.
 */
package com.norsatix.tv;

import android.content.Context;

import java.lang.reflect.Proxy;

public final class SubtitleSelection {

    public static void configure(Object player, Context context) {
        try {
            Class<?> factoryClass = Class.forName("androidx.media3.exoplayer.source.DefaultMediaSourceFactory");
            Object sourceFactory = factoryClass.getConstructor(Context.class).newInstance(context);
            factoryClass.getMethod("experimentalParseSubtitlesDuringExtraction", boolean.class)
                .invoke(sourceFactory, false);
            player.getClass().getMethod(
                    "setMediaSourceFactory",
                    Class.forName("androidx.media3.exoplayer.source.MediaSource$Factory"))
                .invoke(player, sourceFactory);
            Class<?> rendererFactoryClass = Class.forName("androidx.media3.exoplayer.RenderersFactory");
            Object defaultFactory = Class.forName("androidx.media3.exoplayer.DefaultRenderersFactory")
                .getConstructor(Context.class)
                .newInstance(context);
            // Delegates to the default factory and enables legacy decoding on every text renderer it creates.
            Object renderersFactory = Proxy.newProxyInstance(
                rendererFactoryClass.getClassLoader(),
                new Class<?>[]{rendererFactoryClass},
                (unused, method, args) -> {
                    // Every interface call, including Object methods such as hashCode, is
                    // forwarded to the default factory with its original arguments.
                    Object result = method.invoke(defaultFactory, args);
                    if (method.getName().equals("createRenderers")) {
                        for (Object renderer : (Object[]) result) {
                            // The exact class name is compared, so subclasses of TextRenderer are
                            // left unchanged.
                            if (renderer.getClass().getName().equals("androidx.media3.exoplayer.text.TextRenderer")) {
                                renderer.getClass().getMethod("experimentalSetLegacyDecodingEnabled", boolean.class)
                                    .invoke(renderer, true);
                            }
                        }
                    }
                    return result;
                });
            player.getClass().getMethod("setRenderersFactory", rendererFactoryClass)
                .invoke(player, renderersFactory);
        } catch (Exception exception) {
            // Missing Media3 classes or methods therefore fail here at setup instead of leaving
            // the player with its default subtitle handling.
            throw new IllegalStateException("Unable to configure timed subtitles", exception);
        }
    }
}
