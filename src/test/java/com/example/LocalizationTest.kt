/*
 * Checks Localization.get's lookup: the Bengali text where it exists, English for a language
 * without one, and the key itself when the key is unknown.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Test

class LocalizationTest {
    @Test
    fun getFallsBackToEnglishThenToTheKey() {
        assertEquals("যাচাই করুন", Localization.get("verify_license_code_btn", "bn"))
        assertEquals("Verify Key", Localization.get("verify_license_code_btn", "fr"))
        assertEquals("no_such_key", Localization.get("no_such_key", "en"))
    }
}
