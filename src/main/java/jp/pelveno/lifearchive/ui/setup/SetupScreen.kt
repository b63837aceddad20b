/*
 * Lets the user pick the folder where records are stored, either on first start or when choosing a
 * folder again. A SetupViewModel built with the application's container receives the picked folder
 * URI through onPicked. The screen reads the view model's busy, error and done values to lock the
 * button, show a spinner or warning, and leave through onDone. The container's storageStatus flow
 * is watched separately, so a warning appears when access to the folder has been lost. canGoBack
 * sets the title and whether a back arrow is shown.
 */
package jp.pelveno.lifearchive.ui.setup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import jp.pelveno.lifearchive.LifeArchiveApp
import jp.pelveno.lifearchive.StorageStatus
import jp.pelveno.lifearchive.ui.common.Banner
import jp.pelveno.lifearchive.ui.common.appContainer

/** 保存先フォルダを選ぶ画面。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetupScreen(canGoBack: Boolean, onBack: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The application object must be a LifeArchiveApp, or this cast throws ClassCastException.
    val container = (ctx.applicationContext as LifeArchiveApp).container
    // viewModel() calls this factory only when this owner has no SetupViewModel yet, so the same
    // instance and its container survive recomposition.
    val vm: SetupViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SetupViewModel(container) as T
        }
    )
    // Collection pauses while the lifecycle is below STARTED, so the LOST banner shows the latest
    // status when the screen becomes visible again.
    val storageStatus by appContainer().storageStatus.collectAsStateWithLifecycle()

    // OpenDocumentTree gives null when the user cancels the picker; that case is ignored and the
    // screen stays as it was.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> if (uri != null) vm.onPicked(uri) }

    // The effect restarts each time vm.done changes, and calls onDone only once it has become
    // true.
    LaunchedEffect(vm.done) { if (vm.done) onDone() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (canGoBack) "保存先を再設定" else "LifeArchive をはじめる") },
                navigationIcon = {
                    if (canGoBack) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                        }
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            // Only the LOST status adds a banner; every other status shows nothing here.
            if (storageStatus == StorageStatus.LOST) {
                Banner(
                    "記録フォルダへのアクセス権が失われています。以前と同じフォルダをもう一度選んでください。記録は消えていません。",
                    isWarning = true,
                )
            }
            Text(
                "記録を保存するフォルダを選びます",
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "メモ・録音・取り込んだファイルの原本は、ここで選ぶフォルダに " +
                    "Markdown と添付ファイルとして保存されます。アプリをアンインストールしてもフォルダは残ります。",
                style = MaterialTheme.typography.bodyMedium,
            )
            Text("選び方", style = MaterialTheme.typography.titleSmall)
            Text(
                "・「内部ストレージ」の中に専用フォルダ（例：LifeArchive）を作って、そのフォルダを選んでください。\n" +
                    "・ストレージの一番上や Download フォルダそのものは、Android の制限で選べません。\n" +
                    "・クラウド（Google ドライブ等）上のフォルダは、ファイル名が変わる・書き込みが不安定になることがあるため非推奨です。\n" +
                    "・アプリが使うのは、選んだフォルダの中だけです（ストレージ全体の権限は要求しません）。",
                style = MaterialTheme.typography.bodyMedium,
            )

            // When error is null nothing is drawn; otherwise the message appears as a warning just
            // above the button.
            vm.error?.let { Banner(it, isWarning = true) }

            // Passing null to launch gives the picker no starting folder. The button is off while
            // busy, so a second pick cannot start while a folder is still being prepared.
            Button(
                onClick = { launcher.launch(null) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
            ) { Text("保存先フォルダを選ぶ") }

            // The spinner and its note are shown only for as long as busy stays true.
            if (vm.busy) {
                CircularProgressIndicator()
                Text("フォルダを準備しています…", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
