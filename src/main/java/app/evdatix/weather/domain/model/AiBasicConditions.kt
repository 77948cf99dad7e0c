package app.evdatix.weather.domain.model

import kotlinx.serialization.Serializable

/**
 * 基础气象指标，各字段缺省为空字符串。
 * 字段若含单位直接写入文本。
 */
@Serializable
data class AiBasicConditions(
    val temperature: String = "",
    val humidity: String = "",
    val wind: String = "",
    val pressure: String = "",
    val precipitation: String = ""
)
