/*
 * Binds one record to the open callback; invoking it passes only that record's id.
 */
package jp.pelveno.lifearchive.ui.home

import jp.pelveno.lifearchive.domain.model.RecordSummary

class OpenRecordAction(
  private val onOpenRecord: (String) -> Unit,
  private val record: RecordSummary,
) : Function0<Unit> {
  override operator fun invoke() {
    onOpenRecord(record.id)
  }
}
