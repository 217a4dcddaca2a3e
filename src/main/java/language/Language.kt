package language

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * A language the app can be shown in: its BCP 47 tag and its name in that language.
 */
data class Language(val code: String, val name: String) {
    companion object {
        val ALL = listOf(
            Language("en", "English"),
            Language("vi", "Tiếng Việt"),
            Language("es", "Español"),
            Language("fr", "Français"),
            Language("pt", "Português"),
            Language("hi", "हिन्दी")
        )

        /** The chosen language (AppCompat keeps it), or null when none was chosen. */
        fun current(): Language? {
            val tag = AppCompatDelegate.getApplicationLocales()[0]?.language ?: return null
            return ALL.firstOrNull { it.code == tag }
        }

        /** Stores and applies the language for the whole app. */
        fun apply(language: Language) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(language.code))
        }
    }
}
