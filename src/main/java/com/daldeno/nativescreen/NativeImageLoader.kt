package com.daldeno.nativescreen

import android.content.Context
import coil.ImageLoader

/**
 * The one Coil image loader the screens share, so they share its memory cache. The Java helpers
 * (HeroLogo, CollectionArtwork) reach INSTANCE and get(Context) by reflection.
 */
object NativeImageLoader {
    @Volatile
    private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader = loader ?: synchronized(this) {
        loader ?: ImageLoader.Builder(context.applicationContext).build().also { loader = it }
    }

    /** Frees decoded images, e.g. before playback needs the memory. */
    fun clearMemory() {
        loader?.memoryCache?.clear()
    }
}
