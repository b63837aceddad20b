/*
 * Turns a shared payload into import candidates. Non-blank trimmed text becomes one text
 * candidate, hashed with SHA-256 for the duplicate check, and comes before every URI, which is
 * staged with the payload's referrer.
 */
package jp.pelveno.lifearchive.data.importers

import jp.pelveno.lifearchive.util.Hashing

internal suspend fun FileImporter.analyzePayload(p: SharedPayload): ArrayList<Candidate> {
    val out = ArrayList<Candidate>()
    // The text counts as standalone only when no URIs come with it.
    p.text?.trim()?.takeIf { it.isNotEmpty() }?.let { t ->
        val h = Hashing.sha256Hex(t)
        // Text imported before starts unselected, like a duplicate file.
        val dup = isDuplicate("sha256:$h")
        out.add(
            Candidate(
                newId(), "共有テキスト", "text/plain",
                t.toByteArray().size.toLong(), CandidateType.TEXT,
                t, null, h,
                dup,
                p.uris.isEmpty() && !dup,
                if (p.uris.isNotEmpty()) "添付に付随するテキスト" else null,
                p.referrer, p.subject,
            ),
        )
    }
    p.uris.forEach { uri -> out.add(stageUri(uri, p.referrer)) }
    return out
}
