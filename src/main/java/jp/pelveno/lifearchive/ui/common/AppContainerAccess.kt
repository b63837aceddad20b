/*
 * Gives composables the app-wide container held by the application object.
 */
package jp.pelveno.lifearchive.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import jp.pelveno.lifearchive.AppContainer
import jp.pelveno.lifearchive.LifeArchiveApp

/**
 * The application must be a LifeArchiveApp; any other application class throws
 * ClassCastException here.
 */
@Composable
fun appContainer(): AppContainer =
    (LocalContext.current.applicationContext as LifeArchiveApp).container
