// Stand-in for the phone's contacts provider (authority com.android.contacts), a part of the device that
// Robolectric lacks. It holds the contacts that the example or a test adds and answers what MainActivity
// asks: the contacts, a contact's numbers, the lookup of a number, and the update of a contact's ringtone.
package phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts

class ContactsProvider : ContentProvider() {
    class Contact(val id: Long, val name: String, val numbers: List<String>) {
        val lookupKey = "lookup$id"
        var customRingtone: String? = null
    }

    val contacts = ArrayList<Contact>()

    fun add(name: String, vararg numbers: String) =
        Contact(contacts.size + 1L, name, numbers.toList()).also { contacts.add(it) }

    override fun onCreate() = true

    /**
     * Projection, selection and sort order are ignored, so each path gives fixed columns, unlike
     * the real provider, which honours them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? =
        when (uri.pathSegments[0]) {
            // content://com.android.contacts/contacts
            "contacts" -> MatrixCursor(arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER)).apply {
                contacts.forEach { addRow(arrayOf<Any>(it.id, it.name, if (it.numbers.isEmpty()) 0 else 1)) }
            }
            // content://com.android.contacts/data/phones, selection contact_id=?
            "data" -> MatrixCursor(arrayOf(Phone.NUMBER)).apply {
                contacts.filter { it.id.toString() == args!![0] }.flatMap { it.numbers }.forEach { addRow(arrayOf(it)) }
            }
            // content://com.android.contacts/phone_lookup/<number>, projection _ID, LOOKUP_KEY
            "phone_lookup" -> MatrixCursor(arrayOf(Contacts._ID, Contacts.LOOKUP_KEY)).apply {
                // A number matches only when its string equals one of the contact's numbers
                // exactly, while the real lookup compares normalized numbers.
                contacts.firstOrNull { uri.lastPathSegment in it.numbers }?.let { addRow(arrayOf<Any>(it.id, it.lookupKey)) }
            }
            else -> null
        }

    // content://com.android.contacts/contacts/lookup/<key>/<id>: stores the contact's CUSTOM_RINGTONE.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val contact = contacts.firstOrNull { it.lookupKey == uri.pathSegments[2] && it.id.toString() == uri.pathSegments[3] }
            ?: return 0
        contact.customRingtone = values!!.getAsString(Contacts.CUSTOM_RINGTONE)
        return 1
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
