package com.example

data class LanguageOption(val code: String, val name: String)

object Localization {
    /**
     * Each code here must match an inner key of translations. A language listed here but absent
     * from an entry falls back to English.
     */
    val languages = listOf(
        LanguageOption("bn", "বাংলা"),
        LanguageOption("en", "English")
    )

    private val translations = mapOf(
        "app_license_verification_header" to mapOf(
            "en" to "App License Verification",
            "bn" to "অ্যাপ লাইসেন্স ভেরিফিকেশন"
        ),
        "product_license_key_hint" to mapOf(
            "en" to "Enter License Key",
            "bn" to "লাইসেন্স কি টাইপ করুন"
        ),
        "verify_license_code_btn" to mapOf(
            "en" to "Verify Key",
            "bn" to "যাচাই করুন"
        ),
        "buy_license_key_btn" to mapOf(
            "en" to "Click Here to Buy License Key",
            "bn" to "লাইসেন্স কি কিনতে এখানে ক্লিক করুন"
        ),
        "free_trial_header" to mapOf(
            "en" to "Try Free Basic Demo Mode",
            "bn" to "ফ্রি ডেমো ট্রা\u09af\u09bcাল চালু করুন"
        ),
        "start_free_trial_btn" to mapOf(
            "en" to "Start 3-Day Free Trial",
            "bn" to "ফ্রি ট্রা\u09af\u09bcাল শুরু করুন"
        ),
        "accessibility_permission_title" to mapOf(
            "en" to "Accessibility Permission Required",
            "bn" to "অ্যাক্সেসিবিলিটি পারমিশন প্র\u09dfোজন"
        ),
        "accessibility_permission_desc" to mapOf(
            "en" to "Accessibility permission is required for the app to function properly. Please click the button below to enable the permission.",
            "bn" to "অ্যাপটি সঠিকভাবে কাজ করার জন্য অ্যাক্সেসিবিলিটি (Accessibility) পারমিশন চালু করা আবশ্যক। অনুগ্রহ করে নিচের বাটনে ক্লিক করে পারমিশন দিন।"
        ),
        "accessibility_permission_btn" to mapOf(
            "en" to "Grant Permission",
            "bn" to "পারমিশন দিন"
        )
    )

    fun get(key: String, lang: String): String {
        // Lookup falls back from the requested language to "en" and then to the key itself. For
        // example, get("verify_license_code_btn", "fr") returns "Verify Key", and an unknown key
        // comes back unchanged rather than throwing.
        return translations[key]?.get(lang) ?: translations[key]?.get("en") ?: key
    }
}
