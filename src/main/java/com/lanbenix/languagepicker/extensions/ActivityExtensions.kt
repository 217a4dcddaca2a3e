package com.lanbenix.languagepicker.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import language.Language

fun Activity.applyTheme(themeResId: Int) {
    setTheme(themeResId)
}

/** Pads the view by the system bars, so its content stays clear of them. */
fun View.applySystemInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
}

/** Shows the text fading in. */
fun TextView.setTextAnimated(text: String) {
    this.text = text
    alpha = 0f
    animate().alpha(1f).setDuration(500L).start()
}

/** Applies the default language (a string resource holding its tag) when none was chosen yet. */
fun setLanguage(context: Context, defaultLanguageResId: Int) {
    if (Language.current() == null) {
        val tag = context.getString(defaultLanguageResId)
        Language.ALL.firstOrNull { it.code == tag }?.let { Language.apply(it) }
    }
}
