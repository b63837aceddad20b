/*
 * Builds the app-wide AppContainer in onCreate, calls RecordingService.ensureChannel, then
 * launches the container's startup work. As Configuration.Provider it lets WorkManager initialize
 * itself on first use when no startup provider has done so.
 */
package jp.pelveno.lifearchive

import android.app.Application
import androidx.work.Configuration
import jp.pelveno.lifearchive.recording.RecordingService

class LifeArchiveApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        RecordingService.ensureChannel(this)
        container.onStartup()
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
