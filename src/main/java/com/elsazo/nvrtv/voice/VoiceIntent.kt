/*
 * Turns speech-recognition text into a navigation command for a multi-camera viewer, and gives the
 * reply text for each command. parse normalizes the text, tries to match one of the caller's
 * camera names first, then checks keyword lists in a fixed order. replyFor maps the chosen command
 * to its reply. No mutable state is held, so calls need no order.
 */
package com.elsazo.nvrtv.voice

object VoiceIntent {

    sealed interface Command {
        data class ShowCamera(val cameraName: String) : Command
        data object BackToGrid : Command
        data object NextCamera : Command
        data object PrevCamera : Command
        data object ToggleControls : Command
        data object TogglePause : Command
        data object Unknown : Command
    }

    /**
     * 规范房间名 → 用户可能的叫法。
     * 说的话命中任一叫法时，找名字包含该规范房间名（或被其包含）的摄像头。
     */
    private val ALIASES: Map<String, List<String>> = mapOf(
        "客厅" to listOf("客厅", "大厅", "起居室", "沙发上", "电视柜"),
        "书房" to listOf("书房", "儿童房", "游戏房", "书屋"),
        "玄关" to listOf("玄关", "门口", "大门", "大门外", "入户", "进门"),
        "车库" to listOf("车库", "车房", "停车"),
        "阳台" to listOf("阳台", "露台", "院子", "后院", "前院"),
        "卧室" to listOf("卧室", "房间", "床上"),
        "厨房" to listOf("厨房", "灶台"),
        "餐厅" to listOf("餐厅", "饭厅"),
    )

    private val BACK_WORDS = listOf(
        "退出", "返回", "回去", "关掉", "关闭", "不看", "首页", "全部", "所有",
        "宫格", "总览", "主界面",
    )
    private val NEXT_WORDS = listOf("下一个", "下一台", "下一路", "往后", "后面")
    private val PREV_WORDS = listOf("上一个", "上一台", "上一路", "往前", "前面", "前一个")
    private val CONTROL_WORDS = listOf("控制条", "菜单", "操作栏", "工具条")
    private val PAUSE_WORDS = listOf("暂停", "停一下", "继续", "播放")

    /** 把语音识别返回的字符串归一化：去空格 / 标点、转小写 */
    fun normalize(raw: String): String {
        // Removes every run of whitespace or the listed Chinese/ASCII punctuation, so "二楼 客厅。"
        // becomes "二楼客厅"; lowercase only changes Latin letters.
        return raw.trim()
            .replace(Regex("[\\s，。、？！,.;?!~·]+"), "")
            .lowercase()
    }

    /**
     * 在用户实际有的 cameraNames 里找匹配。
     * 1) 真名子串命中优先；2) 别名命中；3) 去掉楼层后的名字命中（"二楼客厅" → "客厅"）
     */
    fun matchCamera(text: String, cameraNames: List<String>): String? {
        // parse passes already-normalized text; normalizing it again here leaves it unchanged.
        if (text.isBlank() || cameraNames.isEmpty()) return null
        val t = normalize(text)

        // 1) 完全匹配 / 子串（按真名长度倒序，优先长的）
        cameraNames.sortedByDescending { it.length }.firstOrNull {
            t.contains(normalize(it))
        }?.let { return it }

        // 2) 别名匹配到一个真名
        for ((canonical, alts) in ALIASES) {
            val matched = alts.any { t.contains(it) }
            if (matched) {
                val hit = cameraNames.firstOrNull { name ->
                    val n = normalize(name)
                    // Containment is checked both ways, so a camera named "二楼客厅" and one named
                    // "客厅" both match the room "客厅".
                    n.contains(canonical) || canonical.contains(n)
                }
                if (hit != null) return hit
            }
        }

        // 3) 说的话包含去掉楼层前缀后的摄像头名（至少两个字）
        for (cam in cameraNames) {
            // Strips a floor marker, e.g. "三楼书房" → "书房"; requiring two characters stops a bare
            // floor name from matching.
            val core = normalize(cam).replace(Regex("[一二三四五六七八九十]?楼"), "")
            if (core.length >= 2 && t.contains(core)) return cam
        }
        return null
    }

    fun parse(raw: String, cameraNames: List<String>): Command {
        val t = normalize(raw)
        if (t.isBlank()) return Command.Unknown

        // 优先：摄像头名匹配
        matchCamera(t, cameraNames)?.let { return Command.ShowCamera(it) }

        // Order decides overlaps: "返回下一个" gives NextCamera, because NEXT_WORDS is checked before
        // BACK_WORDS.
        if (PAUSE_WORDS.any { t.contains(it) }) return Command.TogglePause
        if (CONTROL_WORDS.any { t.contains(it) }) return Command.ToggleControls
        if (NEXT_WORDS.any { t.contains(it) }) return Command.NextCamera
        if (PREV_WORDS.any { t.contains(it) }) return Command.PrevCamera
        if (BACK_WORDS.any { t.contains(it) }) return Command.BackToGrid
        return Command.Unknown
    }

    /**
     * 命令对应的回复文案。
     */
    fun replyFor(cmd: Command): String = when (cmd) {
        is Command.ShowCamera -> "好的，${cmd.cameraName}"
        Command.BackToGrid -> "返回总览"
        Command.NextCamera -> "下一台"
        Command.PrevCamera -> "上一台"
        Command.ToggleControls -> "显示控制条"
        Command.TogglePause -> "暂停 / 继续"
        Command.Unknown -> "没听清，请再说一次"
    }
}
