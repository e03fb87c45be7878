package com.elsazo.nvrtv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.elsazo.nvrtv.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutServerTheSettingsScreenShows() {
        rule.onNodeWithText("设置").assertExists()
        rule.onNodeWithText("测试连接").assertExists()
    }
}
