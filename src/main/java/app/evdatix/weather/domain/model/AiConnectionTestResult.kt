package app.evdatix.weather.domain.model

/** 「测试连接」结果。 */
data class AiConnectionTestResult(
    val isSuccess: Boolean,
    val latencyMs: Long,
    val errorMessage: String? = null
)
