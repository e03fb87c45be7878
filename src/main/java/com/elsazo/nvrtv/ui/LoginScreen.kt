/*
 * Renders the TV login form from MainViewModel state and writes user input back into it. It reads
 * the server configuration, connection status, credentials, login error and logging-in flag, and
 * it holds no state of its own. Typed text goes straight into vm.username and vm.password. The
 * settings button hands control to the caller through onOpenSettings, and the login button calls
 * vm.login().
 */
package com.elsazo.nvrtv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.elsazo.nvrtv.theme.Error as error
import com.elsazo.nvrtv.theme.Success as success
import com.elsazo.nvrtv.theme.TextPrimary as textPrimary
import com.elsazo.nvrtv.theme.TextSecondary as textSecondary
import com.elsazo.nvrtv.theme.TextTertiary as textTertiary
import com.elsazo.nvrtv.theme.Warning as warning
import com.elsazo.nvrtv.ui.components.TvOutlineButton
import com.elsazo.nvrtv.ui.components.TvPrimaryButton
import com.elsazo.nvrtv.ui.components.TvTextField

/**
 * TV 登录页：显示当前服务器地址 / 连接状态、账号密码输入与操作按钮。
 */
@Composable
fun LoginScreen(vm: MainViewModel, onOpenSettings: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 140.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("安瞳智能NVR", color = textPrimary, style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(6.dp))
            Text("智能监控电视端", color = textSecondary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))

            // 当前服务器 + 修改入口
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Both the text and its colour depend on isServerConfigured(): a configured server
                // shows its display form in secondary colour, and a missing one shows a prompt in
                // warning colour.
                Text(
                    text = if (vm.isServerConfigured()) "服务器 ${vm.serverConfig.display}" else "还没设置服务器地址",
                    color = if (vm.isServerConfigured()) textSecondary else warning,
                    fontSize = 13.sp
                )
                Spacer(Modifier.width(10.dp))
                TvOutlineButton("更改服务器", onOpenSettings)
            }
            Spacer(Modifier.height(4.dp))
            // Each connection state gets its own status line, and Failed shows the reason carried
            // by the state.
            when (val c = vm.connection) {
                is ConnectionState.Checking -> Text("正在连接…", color = textTertiary, fontSize = 12.sp)
                is ConnectionState.Ok -> Text("● 已连接", color = success, fontSize = 12.sp)
                is ConnectionState.Failed -> Text("● ${c.reason}", color = error, fontSize = 12.sp)
                // Unknown is matched without `is`, so it is a single object; it shows no text, but
                // a 16 dp spacer still keeps a gap in the status row.
                ConnectionState.Unknown -> Spacer(Modifier.height(16.dp))
            }
            Spacer(Modifier.height(28.dp))

            // Both text fields and the login button share this width, so they line up in one
            // column.
            val fieldWidth = 420.dp
            // Each edit is assigned directly to the view model, which then supplies the value
            // shown on the next composition.
            TvTextField(vm.username, { vm.username = it }, "用户名", Modifier.width(fieldWidth))
            Spacer(Modifier.height(14.dp))
            TvTextField(vm.password, { vm.password = it }, "密码", Modifier.width(fieldWidth),
                isPassword = true, keyboardType = KeyboardType.Password)

            // The spacer sits inside the let block, so a null loginError leaves no extra gap above
            // the button.
            vm.loginError?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, color = error, style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(26.dp))
            // While vm.loggingIn is true the button is disabled and its label changes, so this
            // button cannot call login() again until the flag clears.
            TvPrimaryButton(
                label = if (vm.loggingIn) "登录中…" else "登 录",
                onClick = { vm.login() },
                modifier = Modifier.width(fieldWidth),
                enabled = !vm.loggingIn,
                height = 54
            )
            Spacer(Modifier.height(16.dp))
            Text("提示：遥控器方向键移动焦点，OK 确认。电视需与运行 NVR 服务的 Mac 在同一局域网。",
                color = textTertiary, fontSize = 12.sp)
        }
    }
}
