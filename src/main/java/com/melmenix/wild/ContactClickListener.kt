/*
 * Dialog button listener that opens a mailto link through IntentHelper, whichever dialog or button
 * fired it.
 */
package com.melmenix.wild

import android.content.Context
import android.content.DialogInterface

internal class ContactClickListener(private val context:Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        IntentHelper.openUrl(context, "mailto:contact@sample-store.example")
    }
}
