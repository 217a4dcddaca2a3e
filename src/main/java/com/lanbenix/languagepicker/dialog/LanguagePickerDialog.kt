package com.lanbenix.languagepicker.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import cutewallpapersstudio.auto.background.eraser.R
import language.Language

/**
 * Picks a language: the choice is stored and applied, then handed to the caller.
 */
class LanguagePickerDialog : DialogFragment() {
    /**
     * A theme of 0 lets AlertDialog.Builder use the context's default alert dialog theme.
     */
    private var themeResId = 0
    /**
     * Held only on the instance and set by newInstance; when it is null the choice is still
     * applied, but no one is told.
     */
    private var onSelected: ((Language) -> Unit)? = null

    /**
     * A single-choice dialog over Language.ALL. It is built with newInstance, which sets the theme
     * and the callback. A tap applies the language, passes it to the callback and closes the
     * dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // -1 when the current language is not listed, which leaves no item checked.
        val checked = Language.ALL.indexOf(Language.current())
        return AlertDialog.Builder(requireContext(), themeResId)
            .setTitle(R.string.lp_choose_language)
            .setSingleChoiceItems(Language.ALL.map { it.name }.toTypedArray(), checked) { _, which ->
                val language = Language.ALL[which]
                // The language is applied before the callback runs, so the caller already sees the
                // new language in effect.
                Language.apply(language)
                onSelected?.invoke(language)
                dismiss()
            }
            .create()
    }

    companion object {
        fun newInstance(themeResId: Int, onSelected: (Language) -> Unit): LanguagePickerDialog {
            return LanguagePickerDialog().apply {
                this.themeResId = themeResId
                this.onSelected = onSelected
            }
        }
    }
}
