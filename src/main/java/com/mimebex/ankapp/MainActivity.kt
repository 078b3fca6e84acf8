/*
 * The launcher activity. Opened from the quote notification or a widget cell, it shows the
 * instrument handed over in the watch_* extras; opened plainly, it shows the app's name.
 */
package com.mimebex.ankapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show()
    }

    // The notification opens with SINGLE_TOP, so a running activity gets the instrument here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show()
    }

    private fun show() {
        val symbol = intent.getStringExtra("watch_symbol")
        val text = if (symbol == null) {
            "Marketly"
        } else {
            listOf("watch_base", "watch_exchange", "watch_type")
                .map { intent.getStringExtra(it).orEmpty() }
                .let { (base, exchange, type) -> "$base  $symbol  $exchange $type" }
        }
        setContentView(TextView(this).apply { this.text = text })
    }
}
