/*
 * Sends a prepared AiPreview to a cloud AI and suspends until a String result returns.
 */
package jp.pelveno.lifearchive.data.ai

/**
 * クラウドAIへの送信口。
 */
interface CloudAiGateway {
    suspend fun submit(preview: AiPreview): String
}
