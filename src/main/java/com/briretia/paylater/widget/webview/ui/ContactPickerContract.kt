/*
 * Lets the user pick a phone contact through the system picker and turns the chosen entry into a
 * map with "name" and "number" keys. createIntent asks for a phone-type pick, and parseResult
 * either returns an empty map or hands the returned URI to queryContact, which reads it with the
 * Context given to the constructor.
 */
package com.briretia.paylater.widget.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.result.contract.ActivityResultContract
import timber.log.Timber

class ContactPickerContract(private val context: Context) : ActivityResultContract<Void?, Map<String?, String?>>() {
    override fun createIntent(context: Context, input: Void?): Intent {
        return Intent(Intent.ACTION_PICK).apply {
            type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String?, String?> {
        // A cancelled pick or a missing result intent gives an empty map, while a successful pick
        // always gives both keys, whose values may be null.
        return if (intent == null || resultCode != Activity.RESULT_OK) {
            emptyMap()
        } else {
            queryContact(intent.data)
        }
    }

    private fun queryContact(contactUri: Uri?): Map<String?, String?> {
        if (contactUri == null) {
            return emptyMap()
        }
        var cursor: Cursor? = null
        var name: String? = null
        var number: String? = null
        try {
            cursor = context.contentResolver.query(contactUri, null, null, null, null)
            // On an empty result moveToFirst is false, so both values stay null, and only the
            // first row is ever read.
            if (cursor != null && cursor.moveToFirst()) {
                val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val nameIndex =
                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                number = cursor.getString(numberIndex)
                name = cursor.getString(nameIndex)
            }
        } catch (e: Exception) {
            // Any failure during the query or the reads is logged, and whatever was not read yet
            // stays null.
            Timber.e(e)
        } finally {
            cursor?.close()
        }
        return mapOf("name" to name, "number" to number)
    }
}
