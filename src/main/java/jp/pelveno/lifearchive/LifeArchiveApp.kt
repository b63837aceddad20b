/*
 * Builds the app-wide AppContainer in onCreate, calls RecordingService.ensureChannel, then
 * launches the container's startup work.
 */
package jp.pelveno.lifearchive

import android.app.Application
import jp.pelveno.lifearchive.recording.RecordingService

class LifeArchiveApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        RecordingService.ensureChannel(this)
        container.onStartup()
    }
}
