/*
 * Wraps activity launches for sharing text and viewing URIs. Launch exceptions are caught, so a
 * missing handler only prints a stack trace. tryOpenExternal sends non-web schemes to openUri and
 * returns false for http or https, leaving those pages to the caller.
 */
package com.melmenix.wild

import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentHelper {
    fun shareText(context: Context, text: String) {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(sendIntent, null))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    fun openUrl( context:Context, uri:String) {
        openUri(context, Uri.parse(uri))
    }

    fun openUri( context:Context, uri:Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun tryOpenExternal(context: Context, uri: String):Boolean {
        return tryOpenExternalUri(context, Uri.parse(uri))
    }

    fun tryOpenExternalUri(context: Context, uri: Uri):Boolean {
        // The scheme match ignores case. A null scheme equals neither, so a URI without a scheme
        // is treated as external and opened.
        return if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) {
            openUri(context, uri)
            true
        } else {
            false
        }
    }
}
