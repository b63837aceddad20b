/*
 * Builds a preview of what would be shared with an external AI app, turns an approved preview into
 * an Android share chooser, and saves the AI's pasted reply as a new record. The app itself never
 * contacts a server. buildPreview runs first. approveAndBuildIntent then writes a waiting ledger
 * row keyed by a fresh jobId. Later, saveResultForJob or saveResult completes that row, or
 * cancelJob closes it. The ledger rows go through AuxDao, and ai_send and ai_import entries go to
 * SyncLogger.
 */
package jp.pelveno.lifearchive.data.ai

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import jp.pelveno.lifearchive.data.local.AiJobEntity
import jp.pelveno.lifearchive.data.local.AppDatabase
import jp.pelveno.lifearchive.data.local.AuxDao
import jp.pelveno.lifearchive.data.repository.RecordRepository
import jp.pelveno.lifearchive.data.repository.SyncLogger
import jp.pelveno.lifearchive.data.storage.LocalSettings
import jp.pelveno.lifearchive.data.storage.SafDocumentStore
import jp.pelveno.lifearchive.domain.model.ArchiveRecord
import jp.pelveno.lifearchive.domain.model.AttachmentRef
import jp.pelveno.lifearchive.domain.model.Category
import jp.pelveno.lifearchive.domain.model.Privacy
import jp.pelveno.lifearchive.domain.model.RecordKind
import jp.pelveno.lifearchive.domain.model.Sources
import jp.pelveno.lifearchive.domain.model.Statuses
import jp.pelveno.lifearchive.domain.usecase.AppException
import jp.pelveno.lifearchive.domain.usecase.AttachmentLayout
import jp.pelveno.lifearchive.domain.usecase.SaveRecordUseCase
import jp.pelveno.lifearchive.domain.usecase.SaveRequest
import jp.pelveno.lifearchive.util.Timestamps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 外部AI連携用サービス。
 *
 * 当アプリ自身はAIサーバーへ通信しない。送信は「利用者が内容をプレビュー確認 →
 * Androidの共有メニューで利用者がAIアプリを選んで送る」という手動共有のみ。
 * 送信・取り込みは台帳（AiJobEntity）とログ（ai_send / ai_import）に記録する。
 */
class AiService(
    private val context: Context,
    private val settings: LocalSettings,
    private val db: AppDatabase,
    private val saf: SafDocumentStore,
    private val saveRecord: SaveRecordUseCase,
    private val repository: RecordRepository,
    private val logger: SyncLogger
) {
    /**
     * Fetched from the database on every access rather than cached in a field.
     */
    private val auxDao: AuxDao get() = db.auxDao()

    /**
     * Re-read from settings on each access. Only approveAndBuildIntent enforces it, so previews
     * can still be built while the feature is disabled.
     */
    val enabled: Boolean get() = settings.current.aiEnabled

    /**
     * 送信プレビューを組み立てる。外部との通信は一切しない。
     */
    fun buildPreview(
        record: ArchiveRecord,
        op: AiOperation,
        mask: MaskOptions
    ): AiPreview {
        // Privacy warnings come first and operation-specific warnings are appended after them.
        // PRIVATE adds nothing.
        val warnings = mutableListOf<String>()
        when (record.privacy) {
            Privacy.CONFIDENTIAL -> warnings += "この記録は「機密」に設定されています。" +
                "外部のAIサービスへ送ると、提供元で保存・利用される可能性があります。"
            Privacy.WORK -> warnings += "この記録は「仕事」に設定されています。" +
                "社内規程・守秘義務に反しないか確認してください。"
            Privacy.PRIVATE -> {}
        }

        return when (op) {
            AiOperation.SUMMARY -> {
                // A blank body falls back to the title, and originalChars reports the length of
                // this unmasked source.
                val source = record.body.ifBlank { record.title }
                val masked = DataMinimizer.mask(source, mask)
                // The "nothing masked" warning appears only when at least one masking option is on
                // and produced zero hits. With every option off, no warning is added.
                if (masked.count == 0 && (mask.email || mask.phone ||
                        mask.longNumbers || mask.terms.isNotEmpty())
                ) {
                    warnings += "伏せ字の対象は見つかりませんでした。氏名などは自動では検出できません。" +
                        "必要なら設定で語を登録してください。"
                }
                AiPreview(
                    operation = op, recordId = record.id, recordTitle = record.title,
                    prompt = AiService.SUMMARY_PROMPT, payload = masked.text,
                    originalChars = source.length, maskedCount = masked.count,
                    audio = null, privacy = record.privacy, provider = "共有先として選ぶAIアプリ（利用者が選択）",
                    costNote = "当アプリから料金は発生しません（通信も行いません）。利用料や利用条件は共有先のAIアプリに従います。",
                    warnings = warnings
                )
            }
            AiOperation.TRANSCRIPTION -> {
                // Only the first audio attachment is shared. A record without audio fails here,
                // before any preview exists.
                val audio = record.attachments.firstOrNull { AttachmentLayout.isAudio(it.mime, it.name) }
                    ?: throw AppException("この記録には音声の添付がありません。")
                warnings += "音声ファイル全体（${formatBytes(audio.size)}）を共有します。" +
                    "録音には会話の相手の声が含まれる場合があります。相手の同意を得ていない録音は送らないでください。"
                warnings += "音声は伏せ字処理できません。"
                AiPreview(
                    operation = op, recordId = record.id, recordTitle = record.title,
                    prompt = AiService.TRANSCRIBE_PROMPT, payload = "", originalChars = 0, maskedCount = 0,
                    audio = audio, privacy = record.privacy, provider = "共有先として選ぶAIアプリ（利用者が選択）",
                    costNote = "当アプリから料金は発生しません（通信も行いません）。利用料や利用条件は共有先のAIアプリに従います。",
                    warnings = warnings
                )
            }
        }
    }

    /**
     * プレビューを承認して共有インテントを組み立て、台帳に「shared_waiting」として記録する。
     * jobId と共有先選択用の chooser インテントを返す。
     */
    suspend fun approveAndBuildIntent(preview: AiPreview): Pair<String, Intent> = withContext(Dispatchers.IO) {
        if (!enabled) throw AppException("外部AI連携が無効です。設定で有効にしてください。")
        // この jobId で、戻ってきた結果をこの送信に紐づける。
        val jobId = UUID.randomUUID().toString()
        // The preview's share text is attached in both branches, so the audio case also carries
        // the prompt text.
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, preview.shareText)
            putExtra(Intent.EXTRA_SUBJECT, "LifeArchive: ${preview.operation.label}依頼")
        }
        val audio = preview.audio
        if (audio != null) {
            val uri = copyAudioForShare(audio)
            // A blank attachment MIME falls back to audio/mp4. The read grant lets the receiving
            // app open the FileProvider Uri.
            intent.type = audio.mime.ifBlank { "audio/mp4" }
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
        }

        // 共有メニューを出して利用者の判断を待っていることを記録する。
        // この時点ではまだ結果は無い。結果は利用者が取り込んだ時に別途記録する。
        val job = AiJobEntity(
            id = jobId,
            recordId = preview.recordId,
            operation = preview.operation.key,
            state = AiService.STATE_WAITING,
            provider = "手動共有",
            requestedAt = Timestamps.nowIso(),
            completedAt = null,
            resultUri = null,         // 結果は取り込み時に埋まる
            sentChars = preview.sentChars,    // 送った文字数
            sentBytes = preview.sentBytes,    // 送ったバイト数
            masked = preview.maskedCount > 0   // 伏せ字をかけたか（件数ではなくtrue/false）
        )
        // The row is stored before the chooser is returned, so a dismissed chooser still leaves a
        // shared_waiting row until cancelJob or a result import changes it.
        auxDao.putAiJob(job)

        val summary = "${preview.operation.label}を共有（${preview.sentChars}文字／" +
            "${formatBytes(preview.sentBytes)}／伏せ字${preview.maskedCount}件）"
        logger.log("ai_send", "ok", summary)

        val chooser = Intent.createChooser(intent, "${preview.operation.label}を依頼するアプリを選択")
        // The caller must keep jobId to later call saveResultForJob or cancelJob for this send.
        jobId to chooser
    }

    /** 台帳の依頼を取り消し済みにする。 */
    suspend fun cancelJob(jobId: String) {
        // Marks the row cancelled with the current time and no result URI.
        auxDao.updateAiJob(jobId, AiService.STATE_CANCELLED, Timestamps.nowIso(), null)
    }

    /**
     * AIの返事テキストを受け取り、新しい記録（別ファイル）として保存する。
     *   - 保存は SaveRecordUseCase を通す
     *   - 原本は変更しない。機密度は依頼元を継承
     *   - 台帳行を completed にし、ai_import としてログに残す
     */
    suspend fun saveResult(
        jobId: String?,
        source: ArchiveRecord,
        op: AiOperation,
        resultText: String
    ): ArchiveRecord {
        // Surrounding whitespace is trimmed, and a blank reply is rejected before anything is
        // saved or logged.
        val clean = resultText.trim()
        if (clean.isEmpty()) throw AppException("取り込む内容が空です。")
        // Every operation other than SUMMARY is stored as a transcript kind.
        val kind = if (op == AiOperation.SUMMARY) RecordKind.AI_SUMMARY else RecordKind.AI_TRANSCRIPT
        // With no jobId, a new UUID becomes both the source tag "ai:<id>" and the id of the ledger
        // row created below.
        val id = jobId ?: UUID.randomUUID().toString()
        val request = SaveRequest(
            existing = null,
            title = "${op.label}: ${source.title}",
            body = clean + "\n\n---\n*外部AIによる${op.label}（利用者が手動で取り込み）。原本は変更していません。*",
            tags = listOf("AI"),
            kind = kind,
            source = Sources.AI,
            sourceRef = "ai:$id",
            privacy = source.privacy,
            category = Category.AI,
            status = Statuses.AI_RESULT,
            // 由来の記録
            sourceRecordId = source.id
        )
        // The record is saved before the ledger is touched, so a failing ledger write leaves the
        // new record in place.
        val saved = saveRecord.execute(request)
        // 送信時に waiting 行（jobId が一致）があれば、それを completed に寄せる。
        // 無ければ、取り込み記録だけの completed 行を新規で入れる。
        if (jobId != null && auxDao.getAiJob(jobId) != null) {
            auxDao.updateAiJob(jobId, AiService.STATE_COMPLETED, Timestamps.nowIso(), saved.mdUri)
        } else {
            // 送信ジョブの台帳が無い取り込み。記録だけ残す。
            val job = AiJobEntity(
                id = id,
                recordId = source.id,
                operation = op.key,
                state = AiService.STATE_COMPLETED,
                provider = "手動取り込み",
                requestedAt = Timestamps.nowIso(),
                completedAt = Timestamps.nowIso(),
                resultUri = saved.mdUri,
                sentChars = 0,
                sentBytes = 0,
                masked = false
            )
            auxDao.putAiJob(job)
        }
        logger.log("ai_import", "ok", "${op.label}の結果を別ファイルとして保存")
        return saved
    }

    /** 台帳の行から結果を保存する。元記録を台帳から引いて operation を復元 */
    suspend fun saveResultForJob(jobId: String, text: String): ArchiveRecord {
        // Both lookups must succeed. The source record is reloaded so that its current title and
        // privacy feed the new record.
        val job = auxDao.getAiJob(jobId) ?: throw AppException("対応する AI 依頼が見つかりません。")
        val record = repository.load(job.recordId) ?: throw AppException("依頼元の記録が見つかりません。")
        // Any stored operation key other than the transcription key is treated as SUMMARY.
        val op = if (job.operation == AiOperation.TRANSCRIPTION.key) AiOperation.TRANSCRIPTION else AiOperation.SUMMARY
        return saveResult(jobId, record, op, text)
    }

    /** 音声を他アプリへ渡すため、記録フォルダ(SAF)からキャッシュへコピーし FileProvider の Uri にする */
    private fun copyAudioForShare(audio: AttachmentRef): Uri {
        // Shares need the SAF tree chosen in settings. Without it, or without the attachment
        // entry, an AppException is thrown.
        val treeUriStr = settings.current.treeUri
            ?: throw AppException("記録フォルダが未設定です。")
        val tree = Uri.parse(treeUriStr) ?: throw AppException("記録フォルダが未設定です。")
        val entry = saf.resolve(tree, audio.path) ?: throw AppException("音声ファイルが見つかりません: ${audio.name}")
        // The share directory is wiped on every call, so only the most recent audio copy remains
        // in the cache.
        val outDir = File(context.cacheDir, "share").apply { deleteRecursively(); mkdirs() }
        // The extension comes from the text after the last dot of the path. For example,
        // "rec/a.ogg" gives "ogg", and a path with no dot gives "m4a".
        val ext = audio.path.substringAfterLast('.', "m4a")
        val out = File(outDir, "audio_${System.currentTimeMillis()}.$ext")
        // The copy uses a 64 KiB buffer, and `use` closes both streams even if copying throws.
        saf.openInput(entry.uri).use { input ->
            out.outputStream().use { output -> input.copyTo(output, 65536) }
        }
        // The authority is the package name plus ".fileprovider", and it must match a FileProvider
        // declared with that authority, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
    }

    /**
     * These status strings are what is stored in the ledger's state column.
     */
    companion object {
        // 送信後に作る台帳行の初期区分（返事待ち）
        const val STATE_WAITING = "shared_waiting"
        // 依頼を取り消した時の区分
        const val STATE_CANCELLED = "cancelled"
        // 結果を取り込んで完了した時の区分
        const val STATE_COMPLETED = "completed"

        const val SUMMARY_PROMPT =
            "以下の記録を日本語で要約してください。要点を箇条書き（5項目以内）でまとめ、" +
                "最後に「次のアクション」があれば1行で添えてください。"

        const val TRANSCRIBE_PROMPT =
            "添付の音声を日本語で文字起こししてください。" +
                "聞き取れない箇所は［不明］と書き、話者が複数いる場合は改行で区別してください。"

        /**
         * Thresholds are binary. For example, 2048 gives "2 KB", 1572864 gives "1.5 MB", and 1023
         * stays "1023 B". String.format uses the default locale, so the decimal separator can
         * vary.
         */
        fun formatBytes(b: Long): String = when {
            b >= 1024L * 1024L * 1024L -> "%.1f GB".format(b / (1024.0 * 1024.0 * 1024.0))
            b >= 1024L * 1024L -> "%.1f MB".format(b / (1024.0 * 1024.0))
            b >= 1024L -> "%.0f KB".format(b / 1024.0)
            else -> "$b B"
        }
    }
}
