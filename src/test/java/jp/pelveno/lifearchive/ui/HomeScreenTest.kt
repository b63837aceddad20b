package jp.pelveno.lifearchive.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import jp.pelveno.lifearchive.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Home shows today's and the total count and the recent list after a save; a recent row opens. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = TALL_SCREEN)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun countsAndRecentListFollowSaves() {
        rule.startAtHome()
        rule.waitForText("まだ記録がありません。「新規メモ」から始めましょう。")
        saveRecord("買い物メモ", "牛乳と卵")
        saveRecord("散歩", "公園を一周")
        rule.waitForText("一覧を見る（2件）")
        rule.onNodeWithText("2件").assertExists() // 今日の記録
        rule.onNodeWithText("0件").assertExists() // 未処理の音声
        rule.onNodeWithText("買い物メモ").performClick()
        rule.waitForText("記録の詳細")
        rule.waitForText("牛乳と卵") // the record loads in the background
    }
}
