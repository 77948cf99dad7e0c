package app.evdatix.weather.ui.locale

import android.content.Context
import android.content.res.Configuration
import app.evdatix.weather.data.local.AppLanguage
import java.util.Locale

fun AppLanguage.toLocale(): Locale =
    when (this) {
        // SYSTEM resolves at call time, so a later change of the default locale is picked up.
        AppLanguage.SYSTEM -> Locale.getDefault()
        AppLanguage.EN -> Locale.ENGLISH
        AppLanguage.ZH_HANS -> Locale.SIMPLIFIED_CHINESE
        AppLanguage.ZH_HANT -> Locale.TRADITIONAL_CHINESE
        AppLanguage.JA -> Locale.JAPANESE
        AppLanguage.KO -> Locale.KOREAN
        // Russian and Spanish have no Locale constant, so they are built from the language code.
        AppLanguage.RU -> Locale("ru")
        AppLanguage.ES -> Locale("es")
    }

/**
 * Wrap this context with a configuration locale so resource lookups (string tables) come out in
 * the chosen language, independent of the system one.
 */
fun Context.localized(language: AppLanguage): Context {
    val config = Configuration(resources.configuration)
    config.setLocale(language.toLocale())
    // Falls back to the unwrapped context, so lookups then use the existing configuration.
    return createConfigurationContext(config) ?: this
}

/**
 * The language code sent to APIs for the chosen language. Simplified and Traditional Chinese
 * get distinct tags.
 */
fun AppLanguage.apiLanguageCode(): String =
    when (this) {
        AppLanguage.SYSTEM -> systemLanguageCode()
        AppLanguage.EN -> "en"
        AppLanguage.ZH_HANS -> "zh"
        AppLanguage.ZH_HANT -> "zh-TW"
        AppLanguage.JA -> "ja"
        AppLanguage.KO -> "ko"
        AppLanguage.RU -> "ru"
        AppLanguage.ES -> "es"
    }

/**
 * Chinese needs a script check: a Hant script or a TW, HK or MO region maps to "zh-TW", any other
 * Chinese to "zh". Other languages pass through as the bare language code, without region.
 */
private fun systemLanguageCode(locale: Locale = Locale.getDefault()): String =
    when (locale.language) {
        "zh" -> {
            val hant = locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")
            if (hant) "zh-TW" else "zh"
        }
        else -> locale.language
    }

/**
 * The language to write the AI's free-text reply in, by name (not code).
 */
fun AppLanguage.aiReplyLanguageName(): String =
    when (this) {
        AppLanguage.SYSTEM -> systemReplyLanguageName()
        AppLanguage.EN -> "English"
        AppLanguage.ZH_HANS -> "简体中文"
        AppLanguage.ZH_HANT -> "繁體中文"
        AppLanguage.JA -> "日本語"
        AppLanguage.KO -> "한국어"
        AppLanguage.RU -> "Русский"
        AppLanguage.ES -> "Español"
    }

/**
 * Unlisted system languages fall back to English; Chinese splits by the same script and region
 * rule as systemLanguageCode.
 */
private fun systemReplyLanguageName(locale: Locale = Locale.getDefault()): String =
    when (locale.language) {
        "zh" ->
            if (locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")) {
                "繁體中文"
            } else {
                "简体中文"
            }
        "ja" -> "日本語"
        "ko" -> "한국어"
        "ru" -> "Русский"
        "es" -> "Español"
        else -> "English"
    }
