package com.daldeno.nativescreen.home

/**
 * One title on home, as the /homePage widgets carry it (after BackendBridge's normalisation).
 * Public with a public [postId], because HeroLogo reads getPostId() by reflection. Text fields are
 * null when the server leaves them out or blank; [genre] is a list joined with "، ", "," or "|".
 * [contentType] is the post type ("series"/"serial" means a series); [season] and [part] are the
 * latest season and episode of a series.
 */
data class HomeItem(
    val postId: Long?,
    val title: String?,
    val faName: String?,
    val faPlot: String?,
    val imdbRate: String?,
    val vote: String?,
    val genre: String?,
    val thumbnail: String?,
    val wallpaper: String?,
    val bg: String?,
    val release: String?,
    val contentType: String?,
    val season: String?,
    val part: String?,
    val notif1: String?,
    val notif2: String?,
) {
    /**
     * Card art by card shape: a wide card prefers landscape art (wallpaper, then bg), a poster
     * card the portrait thumbnail; each falls back to the other kind.
     */
    fun pickImg(wide: Boolean): String? =
        if (wide) wallpaper ?: bg ?: thumbnail else thumbnail ?: wallpaper ?: bg
}

/**
 * The hero's full-screen backdrop prefers landscape art (bg, then wallpaper); other uses pick as
 * a wide card does.
 */
fun pickImg(item: HomeItem, hero: Boolean): String? =
    if (hero) item.bg ?: item.wallpaper ?: item.thumbnail else item.pickImg(wide = true)
