package com.daldeno

import android.view.ContextThemeWrapper
import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the build hands the app at run time: aapt's table under R.java's ids, and the libraries' R classes. */
@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {

    @Test
    fun appResourcesResolveByRJavaIdAndByNameUnderTheAppPackage() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(BuildConfig.APPLICATION_ID, context.packageName)
        // BrandLoader finds its drawables this way: by name, in the package the app runs as.
        assertEquals(R.string.app_name, context.resources.getIdentifier("app_name", "string", context.packageName))
        assertEquals("norsatix_logo_token", context.resources.getResourceEntryName(R.id.norsatix_logo_token))
    }

    @Test
    fun materialViewsReadTheirThemeAndColourStateLists() {
        // MaterialCardView checks the theme's attrs (moved to another type id by the build) and reads a
        // ColorStateList through androidx.core, whose styleable needs android:lStar.
        val themed = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(), com.google.android.material.R.style.Theme_MaterialComponents
        )
        val card = MaterialCardView(themed)
        assertEquals(false, card.isChecked)
    }
}
