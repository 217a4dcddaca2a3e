/*
 * A language screen. It lists Language.ALL in a single-choice list with the current language
 * checked. Done applies the checked language, returns RESULT_OK and closes. List positions and
 * indexes into Language.ALL are the same, which is what lets the checked row be mapped back to a
 * Language.
 */
package com.lanbenix.languagepicker.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.lanbenix.languagepicker.extensions.applySystemInsets
import cutewallpapersstudio.auto.background.eraser.R
import language.Language

/**
 * Lists the languages; Done stores and applies the checked one, then returns RESULT_OK.
 */
class LanguageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lp_activity_language)
        findViewById<android.view.View>(R.id.lp_language_root)!!.applySystemInsets()
        val list = findViewById<ListView>(R.id.lp_language_list)!!
        // Rows follow Language.ALL order, so a row's position is its index there.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, Language.ALL.map { it.name })
        // indexOf gives -1 when no language is set or the current one is not listed; maxOf then
        // checks the first row, so Done always has a checked position.
        list.setItemChecked(maxOf(0, Language.ALL.indexOf(Language.current())), true)
        findViewById<android.view.View>(R.id.lp_language_done)!!.setOnClickListener {
            Language.apply(Language.ALL[list.checkedItemPosition])
            setResult(RESULT_OK)
            finish()
        }
    }
}
