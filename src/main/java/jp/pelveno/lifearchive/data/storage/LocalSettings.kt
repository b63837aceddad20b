/*
 * Holds device-local settings in one private SharedPreferences file and mirrors them in a
 * StateFlow seeded from the stored values. Readers use state or current. Every change goes through
 * update, which rewrites all fields and then publishes the new value.
 */
package jp.pelveno.lifearchive.data.storage

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 端末ローカル設定のストア */
class LocalSettings(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("lifearchive_settings", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(load())
    val state: StateFlow<AppSettings> = _state.asStateFlow()

    val current: AppSettings get() = _state.value

    /**
     * Absent keys fall back to these defaults: masking on and AI off. Mask terms are stored as one
     * newline-joined string. On load each line is trimmed and blank lines are dropped, so ["a", "
     * b "] comes back as ["a", "b"].
     */
    private fun load() = AppSettings(
        treeUri = prefs.getString(KEY_TREE, null),
        aiEnabled = prefs.getBoolean(KEY_AI, false), // 既定OFF
        maskEmail = prefs.getBoolean(KEY_MASK_EMAIL, true),
        maskPhone = prefs.getBoolean(KEY_MASK_PHONE, true),
        maskLongNumbers = prefs.getBoolean(KEY_MASK_NUM, true),
        maskTerms = prefs.getString(KEY_TERMS, "").orEmpty()
            .split('\n').map { it.trim() }.filter { it.isNotEmpty() },
        lastReindexAt = prefs.getString(KEY_REINDEX, null),
    )

    fun update(block: (AppSettings) -> AppSettings) {
        // The lock makes read, transform and write one step, so two concurrent updates cannot both
        // start from the same old value and lose a change. apply() queues the disk write, so the
        // flow can show the new value before it reaches the file.
        synchronized(this) {
            val next = block(_state.value)
            prefs.edit()
                .putString(KEY_TREE, next.treeUri)
                .putBoolean(KEY_AI, next.aiEnabled)
                .putBoolean(KEY_MASK_EMAIL, next.maskEmail)
                .putBoolean(KEY_MASK_PHONE, next.maskPhone)
                .putBoolean(KEY_MASK_NUM, next.maskLongNumbers)
                .putString(KEY_TERMS, next.maskTerms.joinToString("\n"))
                .putString(KEY_REINDEX, next.lastReindexAt)
                .apply()
            _state.value = next
        }
    }

    private companion object {
        const val KEY_TREE = "tree_uri"
        const val KEY_AI = "ai_enabled"
        const val KEY_MASK_EMAIL = "mask_email"
        const val KEY_MASK_PHONE = "mask_phone"
        const val KEY_MASK_NUM = "mask_long_numbers"
        const val KEY_TERMS = "mask_terms"
        const val KEY_REINDEX = "last_reindex_at"
    }
}
