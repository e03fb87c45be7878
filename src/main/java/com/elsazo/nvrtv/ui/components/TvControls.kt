/*
 * Provides D-pad-friendly Compose controls for TV screens: a text field, a primary button, an
 * outline button, a segmented picker, a settings row and a section header. Each focusable control
 * keeps its own remembered focused flag, updates it from onFocusChanged, and derives its border
 * width, border colour and fill from that flag. Unfocused controls get a 1dp subtle border and
 * focused ones a 2dp accent border. The controls share no state. Callers own the text, the
 * selection and any enabled flag, and they receive changes through onValueChange, onClick or
 * onSelect.
 */
package com.elsazo.nvrtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elsazo.nvrtv.theme.Accent as accent
import com.elsazo.nvrtv.theme.BgCard as bgCard
import com.elsazo.nvrtv.theme.BgPrimary as bgPrimary
import com.elsazo.nvrtv.theme.BorderSubtle as borderSubtle
import com.elsazo.nvrtv.theme.TextPrimary as textPrimary
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import com.elsazo.nvrtv.theme.TextTertiary as textTertiary

/**
 * TV 友好的输入框 / 按钮 / 段落控件。统一焦点状态：
 *   未聚焦：1dp @ borderSubtle
 *   聚焦：2dp @ accent
 */

@Composable
fun TvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The flag is set by the inner BasicTextField, but the outer Box reads it to draw the border,
    // so the whole box lights up when the editable text takes focus.
    var focused by remember { mutableStateOf(false) }
    val borderColor = if (focused) accent else borderSubtle
    val borderWidth = if (focused) 2.dp else 1.dp
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .background(bgCard)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder and the field share the Box and its CenterStart alignment, so the
        // placeholder sits where typed text starts. It is dropped on recomposition as soon as
        // value has one character.
        if (value.isEmpty()) {
            Text(
                placeholder,
                color = textTertiary,
                fontSize = 16.sp,
            )
        }
        // When isPassword is true, the keyboard type is forced to Password and the text is masked
        // on screen. onValueChange still receives the unmasked string.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = TextStyle(color = textPrimary, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
            ),
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier
                .fillMaxWidth()
                .focusable()
                .onFocusChanged { focused = it.isFocused },
        )
    }
}

@Composable
fun TvPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Int = 52,
) {
    var focused by remember { mutableStateOf(false) }
    // Branch order matters. A disabled button gets bgCard even if focused. An enabled button gets
    // full accent when focused and 85% alpha accent otherwise, so focus shows as a small
    // brightness step.
    val bg = when {
        !enabled -> bgCard
        focused -> accent
        else -> accent.copy(alpha = 0.85f)
    }
    // The height parameter is a plain Int turned into dp, so the default 52 gives 52.dp.
    // onFocusChanged comes before clickable so it can report the focus that clickable's node
    // receives.
    Box(
        modifier = modifier
            .height(height.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (!enabled) textTertiary else bgPrimary,
            fontSize = 16.sp,
        )
    }
}

@Composable
fun TvOutlineButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    var focused by remember { mutableStateOf(false) }
    val borderColor = if (focused) accent else borderSubtle
    val borderWidth = if (focused) 2.dp else 1.dp
    // Focus adds a 15% accent tint behind the label. The unfocused button is transparent, so it
    // shows only its border.
    val bg = if (focused) accent.copy(alpha = 0.15f) else Color.Transparent
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
            .background(bg)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled wins over focused. A disabled button that still holds focus keeps the tertiary
        // text colour and does not switch to accent.
        Text(
            label,
            color = if (!enabled) textTertiary else if (focused) accent else textPrimary,
            fontSize = 14.sp,
        )
    }
}

/** 横向选项胶囊。options 是 (value, label) 对。 */
@Composable
fun <T> TvSegmented(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // remember is called inside the loop, so each option gets its own focus flag, matched to
        // it by its position in the loop.
        options.forEach { (value, label) ->
            val isSel = value == selected
            var focused by remember { mutableStateOf(false) }
            // Focus outranks selection. A selected, unfocused option gets a 1dp border at 60%
            // accent. Any focused option gets a 2dp border in full accent.
            val borderCol = when {
                focused -> accent
                isSel -> accent.copy(alpha = 0.6f)
                else -> borderSubtle
            }
            val borderWidth = if (focused) 2.dp else 1.dp
            // The fill and the label colour depend only on selection, not focus. This keeps the
            // chosen option visible while focus moves across the row.
            val bg = if (isSel) accent.copy(alpha = 0.22f) else Color.Transparent
            // The click is always enabled, so onSelect fires again with the same value when the
            // user presses an option that is already selected.
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(borderWidth, borderCol, RoundedCornerShape(8.dp))
                    .background(bg)
                    .onFocusChanged { focused = it.isFocused }
                    .clickable { onSelect(value) }
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (isSel) accent else textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** 单个设置行：左侧标题 + 标题下方描述（为空时省略）+ 右侧控件。 */
@Composable
fun SettingRow(
    title: String,
    description: String? = null,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title column all the width the content and the 16dp spacer leave
        // free. This pushes content to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 15.sp)
            // isNullOrBlank lets Kotlin treat description as non-null inside the branch. A blank
            // description also drops the 2dp spacer, so the title stays vertically centred alone.
            if (!description.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(description, color = textTertiary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.width(16.dp))
        content()
    }
}

/** 段落标题（小节头）。 */
@Composable
fun SectionTitle(text: String) {
    // Unlike the other controls, the size comes from the theme's labelLarge style instead of a
    // fixed sp value.
    Text(
        text,
        color = textSecondary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
    )
}
