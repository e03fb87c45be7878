/*
 * Shows a full-screen dimmed overlay whose bottom card changes with the current VoiceState:
 * pulsing dots while listening, a status line while recognizing, the heard text and reply when
 * done, or a failure reason. The caller owns the state and passes it in on each recomposition.
 * Once a Done or Failed state has been shown for a while, the overlay calls onDismiss, and the
 * caller is expected to hide it. PulsingDot supplies the animated indicator for the listening
 * branch.
 */
package com.elsazo.nvrtv.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.elsazo.nvrtv.theme.Accent as accent
import com.elsazo.nvrtv.theme.Error as error
import com.elsazo.nvrtv.theme.Success as success
import com.elsazo.nvrtv.theme.TextPrimary as textPrimary
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import kotlinx.coroutines.delay

/**
 * Full-screen translucent voice overlay: a pulsing indicator while listening,
 * then the recognized text + action reply, then auto-dismisses.
 */
@Composable
fun VoiceOverlay(
    state: VoiceState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Auto-dismiss after a result/failure is shown.
    LaunchedEffect(state) {
        // Because the effect is keyed on state, a new unequal state cancels the pending delay.
        // onDismiss therefore fires only if a Done or Failed result stays unchanged for the full
        // 3200 ms.
        if (state is VoiceState.Done || state is VoiceState.Failed) {
            delay(3200)
            onDismiss()
        }
    }

    // Color(0x88000000) is ARGB black with alpha 0x88 (136/255, roughly 53% opacity), so the
    // content behind stays faintly visible. The card is anchored to the bottom center.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0x88000000)),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Modifier order matters here. The first bottom padding sits outside the clipped
        // background, lifting the card 56 dp off the edge. The later padding sits inside it as the
        // card's inner spacing.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .padding(bottom = 56.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xF0161B22))
                .padding(horizontal = 36.dp, vertical = 22.dp),
        ) {
            // Idle renders an empty card, while the scrim behind it still covers the whole screen.
            when (state) {
                VoiceState.Listening -> {
                    PulsingDot(accent)
                    Spacer(Modifier.height(12.dp))
                    Text("正在听…", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("请说出设备名称，例如「看车库」", color = textSecondary, fontSize = 14.sp)
                }
                VoiceState.Recognizing -> {
                    Text("识别中…", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("正在上传到服务器识别", color = textSecondary, fontSize = 14.sp)
                }
                is VoiceState.Done -> {
                    // The recognized text is wrapped in corner brackets so it reads as a quotation
                    // above the reply.
                    Text("「${state.heard}」", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(state.reply, color = success, fontSize = 18.sp)
                }
                is VoiceState.Failed -> {
                    Text("没听清", color = error, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(state.reason, color = textSecondary, fontSize = 15.sp)
                }
                VoiceState.Idle -> {}
            }
        }
    }
}

/**
 * Draws three 12 dp dots in a row, and only the middle one pulses.
 */
@Composable
private fun PulsingDot(color: Color) {
    val inf = rememberInfiniteTransition(label = "voicePulse")
    // The scale tweens from 0.7 to 1.25 over 650 ms and then reverses, so one full grow-and-shrink
    // cycle takes 1300 ms.
    val scale by inf.animateFloat(
        initialValue = 0.7f, targetValue = 1.25f,
        animationSpec = infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "dotScale"
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // With a 12 dp square and 6 dp corners, each clip is a circle. Scale is applied before
        // clip and background, so the whole circle grows and shrinks. Index 1 is the middle dot.
        repeat(3) { i ->
            Box(
                modifier = Modifier
                    .padding(horizontal = 5.dp)
                    .width(12.dp)
                    .height(12.dp)
                    .scale(if (i == 1) scale else 1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(color)
            )
        }
    }
}
