package com.syriza.tarjuman.core

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("tarjuman", Context.MODE_PRIVATE)

    // What other people's messages are translated into on screen.
    var targetLang: String
        get() = sp.getString(KEY_TARGET, Languages.DEFAULT_TARGET) ?: Languages.DEFAULT_TARGET
        set(value) = sp.edit().putString(KEY_TARGET, value).apply()

    // What replies are typed in. Empty = not set.
    var myLang: String
        get() = sp.getString(KEY_MINE, "") ?: ""
        set(value) = sp.edit().putString(KEY_MINE, value).apply()

    // Falls back to the keyboard-only key when no send language is stored.
    var sendLang: String
        get() = sp.getString(KEY_SEND, null) ?: sp.getString(KEY_KB_TARGET, null) ?: Languages.DEFAULT_SEND
        set(value) = sp.edit().putString(KEY_SEND, value).apply()

    // Tone for translations; "casual" by default.
    var tone: String
        get() = sp.getString(KEY_TONE, Tone.CASUAL.api) ?: Tone.CASUAL.api
        set(value) = sp.edit().putString(KEY_TONE, value).apply()

    // The keyboard target is the send language; setting it also writes the keyboard key.
    var keyboardTarget: String
        get() = sendLang
        set(value) {
            sendLang = value
            sp.edit().putString(KEY_KB_TARGET, value).apply()
        }
    var keyboardLayout: String
        get() = sp.getString(KEY_KB_LAYOUT, "") ?: ""
        set(value) = sp.edit().putString(KEY_KB_LAYOUT, value).apply()
    var hapticsEnabled: Boolean
        get() = sp.getBoolean(KEY_HAPTICS, true)
        set(value) = sp.edit().putBoolean(KEY_HAPTICS, value).apply()

    var bubbleEnabled: Boolean
        get() = sp.getBoolean(KEY_BUBBLE, false)
        set(value) = sp.edit().putBoolean(KEY_BUBBLE, value).apply()

    // Last-dragged bubble position.
    // -1 means "never dragged; use the default placement".
    var bubbleX: Int
        get() = sp.getInt(KEY_BUBBLE_X, -1)
        set(value) = sp.edit().putInt(KEY_BUBBLE_X, value).apply()

    var bubbleY: Int
        get() = sp.getInt(KEY_BUBBLE_Y, -1)
        set(value) = sp.edit().putInt(KEY_BUBBLE_Y, value).apply()

    // Most-recently-used targets for the keyboard picker, stored comma-separated.
    var recentTargets: List<String>
        get() = sp.getString(KEY_RECENTS, "")!!.split(',').filter { it.isNotBlank() }
        set(value) = sp.edit().putString(KEY_RECENTS, value.joinToString(",")).apply()

    fun addRecent(code: String) { recentTargets = Languages.pushRecent(recentTargets, code) }

    // Per-app target: whichever you last chose in a given app is sticky for that app.

    fun keyboardTargetFor(packageName: String?): String {
        if (packageName != null) sp.getString(KEY_APP_PREFIX + packageName, null)?.let { return it }
        return keyboardTarget
    }

    fun setKeyboardTargetFor(packageName: String?, code: String) {
        keyboardTarget = code
        if (packageName != null) sp.edit().putString(KEY_APP_PREFIX + packageName, code).apply()
        addRecent(code)
    }

    companion object {
        private const val KEY_TARGET = "target_lang"
        private const val KEY_MINE = "my_lang"
        private const val KEY_SEND = "send_lang"
        private const val KEY_TONE = "tone"
        private const val KEY_KB_TARGET = "kb_target"
        private const val KEY_KB_LAYOUT = "kb_layout"
        private const val KEY_HAPTICS = "haptics"
        private const val KEY_BUBBLE = "bubble_enabled"
        private const val KEY_BUBBLE_X = "bubble_x"
        private const val KEY_BUBBLE_Y = "bubble_y"
        private const val KEY_RECENTS = "recent_targets"
        private const val KEY_APP_PREFIX = "app_target_"
    }
}
