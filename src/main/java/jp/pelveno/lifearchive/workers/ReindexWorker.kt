/*
 * Runs a full repository reindex in the background through WorkManager. enqueue schedules it under
 * one unique name. doWork reaches the repository through the application's container, so the
 * application context must be a LifeArchiveApp.
 */
package jp.pelveno.lifearchive.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import jp.pelveno.lifearchive.LifeArchiveApp

class ReindexWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as LifeArchiveApp
        val container = app.container
        return try {
            container.repository.reindexAll()
            Result.success()
        } catch (e: Exception) {
            // Any exception ends the run as a failure rather than a retry, so WorkManager does not
            // reschedule it.
            Result.failure()
        }
    }

    companion object {
        private const val UNIQUE_NAME = "reindex"

        fun enqueue(context: Context, replace: Boolean) {
            val workManager = WorkManager.getInstance(context)
            // With REPLACE, a pending or running reindex is cancelled for the new one. With KEEP,
            // an existing one stays and this request is dropped.
            workManager.enqueueUniqueWork(
                UNIQUE_NAME,
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(ReindexWorker::class.java).build()
            )
        }
    }
}
