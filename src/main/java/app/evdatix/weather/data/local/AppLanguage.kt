/*
 * Pairs each app language choice with its language tag in code.
 */
package app.evdatix.weather.data.local

enum class AppLanguage(val code: String) {
    SYSTEM(""),
    EN("en"),
    ZH_HANS("zh-Hans"),
    ZH_HANT("zh-Hant"),
    JA("ja"),
    KO("ko"),
    RU("ru"),
    ES("es")
}
