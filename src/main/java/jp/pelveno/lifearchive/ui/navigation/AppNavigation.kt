/*
 * Builds the app's navigation graph with string routes and uses the shared app container for
 * settings, storage status and the import session. A share payload arriving on the incoming flow
 * is handed to the import session and cleared from the flow. It then opens the import confirmation
 * screen, or setup first when no tree URI is stored. Setup, editor and import destinations trim
 * the back stack when they finish, so back never reopens a completed step.
 */
package jp.pelveno.lifearchive.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import jp.pelveno.lifearchive.data.importers.SharedPayload
import jp.pelveno.lifearchive.ui.common.appContainer
import jp.pelveno.lifearchive.ui.editor.EditorScreen
import jp.pelveno.lifearchive.ui.home.HomeScreen
import jp.pelveno.lifearchive.ui.recorder.RecorderScreen
import jp.pelveno.lifearchive.ui.records.RecordDetailScreen
import jp.pelveno.lifearchive.ui.records.RecordListScreen
import jp.pelveno.lifearchive.ui.settings.SettingsScreen
import jp.pelveno.lifearchive.ui.setup.SetupScreen
import jp.pelveno.lifearchive.ui.share.ImportConfirmScreen
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun AppNavigation(incoming: MutableStateFlow<SharedPayload?>) {
    val container = appContainer()
    val nav = rememberNavController()

    val payloadState = incoming.collectAsStateWithLifecycle()

    // STARTED になるたびに保存先の状態を再確認する。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so one loop runs per owner. repeatOnLifecycle cancels its
    // block on stop and runs refreshStorageStatus again each time the screen returns to STARTED.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            container.refreshStorageStatus()
        }
    }

    // Setting the flow back to null changes the key and reruns this effect. That run exits at the
    // null check, so each payload is handled once.
    LaunchedEffect(payloadState.value) {
        val p = payloadState.value ?: return@LaunchedEffect
        container.importSession.beginShare(p)
        // Clearing to null lets a later share equal to this one register as a new value, because
        // StateFlow does not emit an equal value twice.
        incoming.value = null
        // With no tree URI the user goes to setup first. Setup's onDone then sees the active
        // import session and continues to "import".
        val target = if (container.settings.current.treeUri == null) Routes.SETUP else Routes.IMPORT
        nav.navigate(target) { launchSingleTop = true }
    }

    // With no tree URI, setup becomes the start destination and has no previous entry, so
    // canGoBack is false there.
    val start = if (container.settings.current.treeUri == null) Routes.SETUP else Routes.HOME

    NavHost(navController = nav, startDestination = start) {
        composable(Routes.SETUP) {
            val canGoBack = nav.previousBackStackEntry != null
            SetupScreen(
                onBack = { nav.popBackStack() },
                canGoBack = canGoBack,
                onDone = {
                    val importActive = container.importSession.state.value.active
                    when {
                        // 共有 import 中だったら、home へ戻らず確認画面へ戻す。
                        importActive -> nav.navigate(Routes.IMPORT) {
                            // Removing setup means that back from import does not reopen setup.
                            popUpTo(Routes.SETUP) { inclusive = true }
                        }
                        // When setup was opened from home or settings, popping returns there. Only
                        // a setup that started the graph falls through to navigating home.
                        nav.previousBackStackEntry != null -> nav.popBackStack()
                        else -> nav.navigate(Routes.HOME) {
                            popUpTo(Routes.SETUP) { inclusive = true }
                        }
                    }
                },
            )
        }

        // A draft key of "new" opens the editor for a new memo. Any other key is passed to the
        // editor as the entry id.
        composable(Routes.HOME) {
            HomeScreen(
                onNewNote = { nav.navigate(Routes.editor()) },
                onRecord = { nav.navigate(Routes.RECORDER) },
                onOpenList = { nav.navigate(Routes.RECORDS) },
                onOpenRecord = { nav.navigate(Routes.detail(it)) },
                onSettings = { nav.navigate(Routes.SETTINGS) },
                onResumeDraft = { key ->
                    nav.navigate(if (key == "new") Routes.editor() else Routes.editor(key))
                },
                onImportStarted = { nav.navigate(Routes.IMPORT) },
                onReselectFolder = { nav.navigate(Routes.SETUP) },
            )
        }

        composable(
            Routes.EDITOR,
            arguments = listOf(navArgument("id") {
                type = NavType.StringType
                nullable = true
                // A null id means a new memo. onSaved uses it to choose between popping and moving
                // to the detail screen.
                defaultValue = null
            }),
        ) { entry ->
            val id = entry.arguments?.getString("id")
            // After a delete, the first pop leaves the editor. If the record detail sits beneath
            // it, that detail is popped too, so the user never lands on a removed record.
            EditorScreen(
                recordId = id,
                onClose = { nav.popBackStack() },
                onSaved = { savedId ->
                    if (id != null) {
                        // 既存エントリの編集時は履歴を積まず pop だけする。
                        nav.popBackStack()
                    } else {
                        // 新規作成時は詳細画面へ遷移する。
                        nav.navigate(Routes.detail(savedId)) {
                            // Editor 自体は戻る必要がないので履歴から取り除く。
                            popUpTo(Routes.EDITOR) { inclusive = true }
                        }
                    }
                },
                onDeleted = {
                    // Detail 経由で開いた Editor からの削除は Detail ごと抜ける。
                    nav.popBackStack()
                    val cur = nav.currentDestination?.route
                    if (cur == Routes.DETAIL) nav.popBackStack()
                },
            )
        }

        // A voice memo opened from the recorder pushes its detail on top of it, so back returns to
        // the recorder.
        composable(Routes.RECORDER) {
            RecorderScreen(
                onBack = { nav.popBackStack() },
                onOpenRecord = { id -> nav.navigate(Routes.detail(id)) },
            )
        }

        composable(Routes.RECORDS) {
            RecordListScreen(
                onBack = { nav.popBackStack() },
                onOpenRecord = { id -> nav.navigate(Routes.detail(id)) },
            )
        }

        composable(
            Routes.DETAIL,
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { entry ->
            val id = entry.arguments?.getString("id").orEmpty()
            // Each related record opens as another detail, so back retraces the chain.
            RecordDetailScreen(
                recordId = id,
                onBack = { nav.popBackStack() },
                onEdit = { nav.navigate(Routes.editor(id)) },
                onDeleted = { nav.popBackStack() },
                onOpenRelated = { rid -> nav.navigate(Routes.detail(rid)) },
            )
        }

        composable(Routes.SETTINGS) {
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onChangeFolder = { nav.navigate(Routes.SETUP) },
            )
        }

        // Both exits reset the import session first, so a later setup onDone does not see it as
        // active and redirect here.
        composable(Routes.IMPORT) {
            ImportConfirmScreen(
                onClose = {
                    container.importSession.reset()
                    // popBackStack できなければ Home に移る。
                    if (!nav.popBackStack()) {
                        // popBackStack returns false when import is the only entry, for example
                        // after setup was the start destination and was removed inclusive on the
                        // way here. Home then replaces import.
                        nav.navigate(Routes.HOME) { popUpTo(Routes.IMPORT) { inclusive = true } }
                    }
                },
                onOpenRecords = {
                    container.importSession.reset()
                    nav.navigate(Routes.RECORDS) {
                        popUpTo(Routes.IMPORT) { inclusive = true }
                    }
                },
            )
        }
    }
}
