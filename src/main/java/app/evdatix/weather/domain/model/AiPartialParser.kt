/*
 * Scans possibly truncated model text with one regex, collecting each listed field's string value
 * even when its closing quote never arrived, then unescapes it.
 */
package app.evdatix.weather.domain.model

/**
 * 从可能被截断 / 不完整的模型输出中尽力抠出已生成的字段值。**无副作用**。
 *
 * 策略：用正则在 JSON 文本中扫描各字段，字段值的字符串引号未闭合时也取到已生成的部分。
 * 不依赖完整 JSON 平衡，可处理尾部截断 / 不可解析输出。
 */
object AiPartialParser {

    // 匹配 "field" : "value..."。value 可跨引号中的转义（\"）。
    private val fieldPattern =
        Regex(""""(clothing|sun|outdoor|carWash|umbrella|temperature|humidity|wind|pressure|precipitation)"\s*:\s*"((?:[^"\\]|\\.)*)""")

    /**
     * @return 字段名到字段值的映射（value 中做转义反解还原）。值为空白者丢弃。
     */
    fun extract(text: String): Map<String, String> {
        val out = linkedMapOf<String, String>()
        for (m in fieldPattern.findAll(text)) {
            val value = m.groupValues[2].unescape()
            // A later match of the same field overwrites the earlier value but keeps the field's
            // first insertion position.
            if (value.isNotBlank()) out[m.groupValues[1]] = value
        }
        return out
    }

    private fun String.unescape(): String =
        replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n").replace("\\t", "\t")
}
