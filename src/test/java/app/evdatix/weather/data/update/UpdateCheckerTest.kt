/*
 * Checks that UpdateChecker.isNewer compares a release tag with the installed version part by part
 * as numbers, ignoring a leading v or V and a -beta suffix.
 */
package app.evdatix.weather.data.update

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckerTest {

    @Test
    fun isNewerComparesDottedVersionsNumerically() {
        assertTrue(UpdateChecker.isNewer("v1.0.1", "1.0.0"))
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.0"))
        assertTrue(UpdateChecker.isNewer("2", "1.9.9"))
        assertTrue(UpdateChecker.isNewer("V1.1.0-beta", "1.0.0"))
        assertFalse(UpdateChecker.isNewer("v1.0.0", "1.0.0"))
        // A shorter tag that matches on the parts it has is not newer.
        assertFalse(UpdateChecker.isNewer("1.0", "1.0.0"))
        assertFalse(UpdateChecker.isNewer("0.9.9", "1.0.0"))
        assertFalse(UpdateChecker.isNewer("v1.0.0", "1.0.1"))
    }
}
