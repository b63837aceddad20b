/*
 * The app's single activity. Its content is AppNavigation in a Material3 theme. A share Intent
 * (ACTION_SEND / ACTION_SEND_MULTIPLE), in onCreate and in onNewIntent, becomes a SharedPayload on
 * the incoming flow, which AppNavigation hands to the import session.
 */
package jp.pelveno.lifearchive

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.content.IntentCompat
import jp.pelveno.lifearchive.data.importers.SharedPayload
import jp.pelveno.lifearchive.ui.navigation.AppNavigation
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    private val incoming = MutableStateFlow<SharedPayload?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity was already handed this Intent before.
        if (savedInstanceState == null) handleShare(intent)
        setContent {
            MaterialTheme {
                AppNavigation(incoming)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        val action = intent?.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        val uris: List<Uri> = if (action == Intent.ACTION_SEND_MULTIPLE) {
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        } else {
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        }
        incoming.value = SharedPayload(
            uris = uris,
            text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
            referrer = referrer?.toString(),
        )
    }
}
