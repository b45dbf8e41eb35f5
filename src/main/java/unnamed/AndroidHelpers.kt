/*
 * Small platform helpers: the caller's image limit, the SDK extension version that gates the photo
 * picker, and setting whether a window's decor fits the system windows, with a variant that first
 * updates the decor view's layout-stable visibility flag.
 */
package unnamed

import android.os.Build
import android.os.ext.SdkExtensions
import android.view.View
import android.view.Window

/** The caller's picture choice: at most `limit` images, null for no limit of its own. */
class MediaSelectionOptions(@JvmField val limit: Long?)

/**
 * Reads the version on each call; nothing is cached.
 */
object ExtensionVersions {
    /** The SDK extension version for R, which says whether the photo picker is there. */
    @JvmStatic
    fun current(): Int = SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
}

/** Sets whether the decor view fits the system windows, on the releases that have the call. */
object WindowFitsCompat {
    @JvmStatic
    fun applyApi35(window: Window, fits: Boolean) {
        window.setDecorFitsSystemWindows(fits)
    }

    /** Clears the layout-stable flag when fitting and sets it otherwise, then sets the fit. */
    @JvmStatic
    fun applyApi30(window: Window, fits: Boolean) {
        val decorView = window.decorView
        val flags = decorView.systemUiVisibility
        // Example: with LAYOUT_STABLE and one other bit set, fitting keeps only the other bit, and
        // not fitting adds LAYOUT_STABLE to whatever is already set.
        if (fits) {
            decorView.systemUiVisibility = flags and View.SYSTEM_UI_FLAG_LAYOUT_STABLE.inv()
        } else {
            decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        window.setDecorFitsSystemWindows(fits)
    }
}
