/*
 * Robolectric checks of the Android helpers reached through Operation: the image-count limit, the
 * decor-fits setting for hidden system UI, theme attribute lookup and the SDK 36 check.
 */
package unnamed

import android.app.Activity
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {
    @Test
    fun imageCountIsTheCallersLimitOnlyBelowThePlatformMaximum() {
        val maximum = MediaStore.getPickImagesMaxLimit()
        // A limit one below the platform maximum is kept; null and the maximum itself both give
        // the maximum.
        assertEquals(maximum - 1, Operation.getMaxImageCount(MediaSelectionOptions(maximum - 1L)))
        assertEquals(maximum, Operation.getMaxImageCount(MediaSelectionOptions(null)))
        assertEquals(maximum, Operation.getMaxImageCount(MediaSelectionOptions(maximum.toLong())))
    }

    @Test
    fun systemUiHiddenSetsWhetherTheDecorFitsTheSystemWindows() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // Not hidden leaves the decor not fitting the system windows, and hidden makes it fit.
        Operation.setSystemUiHidden(window, false)
        assertFalse(window.decorFitsSystemWindows())
        Operation.setSystemUiHidden(window, true)
        assertTrue(window.decorFitsSystemWindows())
    }

    @Test
    fun attributeIsKeptOnlyWhenTheThemeMapsItToAResource() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity's theme maps textColorPrimary, so that attribute is returned; layout_width
        // is not mapped, so the default -1 comes back.
        assertEquals(android.R.attr.textColorPrimary, Operation.resolveAttributeOr(activity, android.R.attr.textColorPrimary, -1))
        assertEquals(-1, Operation.resolveAttributeOr(activity, android.R.attr.layout_width, -1))
    }

    @Test
    fun sdk36CheckFollowsThePlatformOrTheCallersFlag() {
        // With the flag false the check is false on this test platform; a true flag makes it true.
        assertFalse(Operation.isAtLeastSdk36(false))
        assertTrue(Operation.isAtLeastSdk36(true))
    }
}
