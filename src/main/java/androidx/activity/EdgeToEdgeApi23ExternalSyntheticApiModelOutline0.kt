/*
 * Offers one static call that writes a density value into a Configuration.
 */
package androidx.activity

import android.content.res.Configuration

object EdgeToEdgeApi23ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun `setDensityDpi`(configuration: Configuration, densityDpi: Int) {
        // Changes the caller's object in place and returns nothing.
        configuration.densityDpi = densityDpi
    }
}
