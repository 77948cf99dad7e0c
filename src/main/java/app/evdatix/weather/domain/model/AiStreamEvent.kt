package app.evdatix.weather.domain.model

/**
 * AI 流式分析事件。
 */
sealed interface AiStreamEvent {
    /** 流式增量文本。 */
    data class Delta(val text: String) : AiStreamEvent

    /**
     * 即将进行第 [attempt] 次尝试。
     */
    data class Retry(val attempt: Int) : AiStreamEvent

    /**
     * 流正常结束，携带分析结果。
     */
    data class Completed(
        val result: AiAnalysisResult
    ) : AiStreamEvent

    /**
     * 调用失败（终态）。
     */
    data class Failed(val error: Throwable) : AiStreamEvent
}
