/*
 * Shows the about dialog. It inserts the formatted version into the about text and gives the
 * neutral button a ContactClickListener that opens a mail link.
 */
package com.melmenix.wild

import android.content.Context

object AboutDialog {

    fun showAboutDialog (context:Context) {
        // Gives "1.0.3 (32)"; the dash is used only if formatting returns null.
        val versionName = VersionFormatter.formatVersion("1.0.3", 32) ?: "-"

        DialogBuilder(context)
                .setTitle(context.getString(R.string.about_title, context.getString(R.string.app_name)))
                .setMessage(context.getString(R.string.about_message,
                        versionName,
                        "https://sample-store.example",
                        "contact@sample-store.example"))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.contact_us__, ContactClickListener(context))
                .show()

    }
}
