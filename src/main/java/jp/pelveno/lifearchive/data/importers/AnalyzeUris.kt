package jp.pelveno.lifearchive.data.importers

import android.net.Uri

/**
 * Stages each URI into a candidate, without a referrer.
 */
internal suspend fun FileImporter.analyzeUris(
    uris: List<Uri>,
): List<Candidate> = uris.map { uri -> stageUri(uri, null) }
