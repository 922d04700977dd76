package com.syriza.tarjuman.keyboard

/**
 * The four smart-keyboard layouts. `en` is a standard QWERTY; `ar`, `fa` and
 * `ur` are Arabic-script layouts. Each layout has a main letters page and a
 * Shift-toggled page: uppercase for English, marks and extra letters for the
 * Arabic-script layouts. The symbols pages are shared by all layouts.
 */
object KeyboardLayouts {

    /**
     * Serves both as its own key and as the visible base that mark() puts under each combining
     * mark.
     */
    private const val TATWEEL = "\u0640"
    /**
     * Output of the Persian half-space key.
     */
    private const val ZWNJ_CHAR = "\u200c"

    /**
     * next() cycles through this list while get() looks ids up in ALL. An id listed here but
     * missing from ALL would switch the user to English.
     */
    val ORDER = listOf("en", "ar", "fa", "ur")

    // Zero-width non-joiner key ("half space") for Persian.
    private val zwnj = Key("\u0646\u06cc\u0645\u200c\u0641\u0627\u0635\u0644\u0647", ZWNJ_CHAR)

    /**
     * With one-unit letters, the third row spans 1.5 + 7 + 1.5 = 10 units, matching the ten-key
     * top row.
     */
    private val EN_NORMAL = KeyPage(
        rows = listOf(
            k("q w e r t y u i o p"),
            k("a s d f g h j k l"),
            listOf(shiftKey(1.5f)) + k("z x c v b n m") + backKey(1.5f),
        ),
    )

    /**
     * The shifted page is derived from EN_NORMAL, so letter changes there carry over to uppercase
     * automatically.
     */
    private val ENGLISH = KeyboardLayout(
        id = "en", name = "English", englishName = "English",
        rtl = false, normal = EN_NORMAL, shifted = upper(EN_NORMAL),
        comma = ",", period = ".", lettersLabel = "ABC",
    )

    // Arabic QWERTY-style: Arabic letter order follows the ض row layout.
    private val ARABIC = KeyboardLayout(
        id = "ar", name = "العربية", englishName = "Arabic", rtl = true,
        normal = KeyPage(
            rows = listOf(
                k("ض ص ث ق ف غ ع ه خ ح ج د"),
                k("ش س ي ب ل ا ت ن م ك ط ذ"),
                listOf(shiftKey(1.0f)) + k("ئ ء ؤ ر لا ى ة و ز ظ") + backKey(1.0f),
            ),
        ),
        shifted = KeyPage(
            rows = listOf(
                listOf(
                    mark("\u064e"), mark("\u064b"), mark("\u064f"), mark("\u064c"), mark("\u0650"),
                    mark("\u064d"), mark("\u0652"), mark("\u0651"), mark("\u0670"), Key(TATWEEL),
                ),
                k("أ إ آ \u0671 لأ لإ لآ ؤ ئ ء"),
                listOf(shiftKey(1.0f)) + k("؟ ! ، ؛ « » : \u066b") + backKey(1.0f),
            ),
        ),
        comma = "،", period = ".", lettersLabel = "أبج",
    )

    // Persian adds پ ژ گ چ and keeps both tick letters (ی ي, ک ك).
    private val PERSIAN = KeyboardLayout(
        id = "fa", name = "فارسی", englishName = "Persian", rtl = true,
        normal = KeyPage(
            rows = listOf(
                k("ض ص ث ق ف غ ع ه خ ح ج چ"),
                k("ش س ی ب ل ا ت ن م ک گ"),
                listOf(shiftKey(1.0f)) + k("ظ ط ز ر ذ د پ و ژ") + zwnj + backKey(1.0f),
            ),
        ),
        shifted = KeyPage(
            rows = listOf(
                listOf(
                    mark("\u064e"), mark("\u0650"), mark("\u064f"), mark("\u064b"), mark("\u064d"),
                    mark("\u064c"), mark("\u0651"), mark("\u0652"), mark("\u0654"), Key(TATWEEL),
                ),
                k("آ أ إ ئ ء ؤ ة ي ك « »"),
                listOf(shiftKey(1.0f)) + k("؟ ! ، ؛ \u066b \u066c :") + zwnj + backKey(1.0f),
            ),
        ),
        comma = "،", period = ".", lettersLabel = "الفبا",
    )

    // Urdu: the shifted page holds the retroflex and extra letters plus hamza.
    private val URDU = KeyboardLayout(
        id = "ur", name = "اردو", englishName = "Urdu", rtl = true,
        normal = KeyPage(
            rows = listOf(
                k("ق و ع ر ت ے ء ی ہ پ"),
                k("ا س د ف گ ح ج ک ل"),
                listOf(shiftKey(1.0f)) + k("ز ش چ ط ب ن م ں") + backKey(1.0f),
            ),
        ),
        shifted = KeyPage(
            rows = listOf(
                k("ٹ ڈ ڑ ژ ث ذ ض ظ ص غ"),
                k("خ ھ \u06d3 آ أ ؤ ئ ۃ ه") + mark("\u0654"),
                listOf(shiftKey(1.0f)) + k("؟ ۔ ، ! ؛ : « »") + backKey(1.0f),
            ),
        ),
        comma = "،", period = "۔", lettersLabel = "ابپ",
    )

    /**
     * The "=\<" key has empty output; its SYMBOL_PAGE type is what moves to the second page. Its
     * 1.5 width balances backspace as in the letter rows.
     */
    val SYMBOLS_1 = KeyPage(
        rows = listOf(
            k("1 2 3 4 5 6 7 8 9 0"),
            k("@ # $ % & - + ( ) /"),
            listOf(Key("=\\<", "", type = KeyType.SYMBOL_PAGE, width = 1.5f)) +
                k("* \" ' : ; ! ?") + backKey(1.5f),
        ),
    )
    /**
     * The "?123" key has the same SYMBOL_PAGE type, here leading back to the first symbols page.
     */
    val SYMBOLS_2 = KeyPage(
        rows = listOf(
            k("~ ` | • √ π ÷ × ¶ ∆"),
            k("£ € ¥ ^ ° = { } [ ]"),
            listOf(Key("?123", "", type = KeyType.SYMBOL_PAGE, width = 1.5f)) +
                k("\\ _ < > © ® ™") + backKey(1.5f),
        ),
    )

    /**
     * Keyed by id for get() and isValid(). associateBy keeps the last entry for a repeated id, so
     * ids must stay unique.
     */
    private val ALL = listOf(ENGLISH, ARABIC, PERSIAN, URDU).associateBy { it.id }

    // --- builders ---
    private fun k(chars: String) = chars.split(' ').filter { it.isNotEmpty() }.map { Key(it) }

    // Marks are labelled on a tatweel so the combining character renders visibly.
    private fun mark(m: String) = Key(TATWEEL + m, m)
    /**
     * Empty output: the key's type, not its text, carries the action.
     */
    private fun shiftKey(width: Float) = Key("⇧", "", type = KeyType.SHIFT, width = width)
    private fun backKey(width: Float) = Key("⌫", "", type = KeyType.BACKSPACE, width = width)

    private fun upper(page: KeyPage) = KeyPage(
        rows = page.rows.map { row ->
            row.map {
                // Only CHAR keys are uppercased, so the shift and backspace labels stay as they
                // are. Kotlin's uppercase() ignores the device locale, so "i" always becomes "I".
                if (it.type == KeyType.CHAR) it.copy(
                    label = it.label.uppercase(),
                    output = it.output.uppercase(),
                ) else it
            }
        },
    )

    /**
     * A null or unknown id falls back to English and never throws.
     */
    fun get(id: String?): KeyboardLayout = ALL[id] ?: ENGLISH

    /** True when [id] is one of the installed smart-keyboard layouts. */
    fun isValid(id: String?): Boolean = id != null && ALL.containsKey(id)

    /** Next layout id in [ORDER], wrapping around; unknown ids start from the first. */
    fun next(id: String): String = ORDER[(ORDER.indexOf(id).coerceAtLeast(0) + 1) % ORDER.size]

    /**
     * Shared bottom row: [layout switch] [globe] [,] [space = layout name]
     * [.] [enter].
     */
    fun bottomRow(layout: KeyboardLayout, symbols: Boolean, enterLabel: String): List<Key> = listOf(
        Key(if (symbols) layout.lettersLabel else "?123", "", type = KeyType.MODE_CHANGE, width = 1.5f),
        Key("🌐", "", type = KeyType.GLOBE, width = 1.0f),
        Key(layout.comma),
        Key(layout.name, " ", type = KeyType.SPACE, width = 4.0f),
        Key(layout.period),
        Key(enterLabel, "\n", type = KeyType.ENTER, width = 1.5f),
    )
}
