// Stand-in for the phone's media provider (authority media), a part of the device: Robolectric's own
// refuses the _data column that MainActivity's rows hold. It keeps each inserted row and gives it a file
// that openOutputStream on the row's URI writes and openInputStream reads back.
package phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    val rows = HashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        if (id !in rows) throw FileNotFoundException("no media row $uri")
        return ParcelFileDescriptor.open(File(context!!.filesDir, "media$id"), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    // Only `_data=?`, as MainActivity asks on phones before Android 10.
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        // The selection is ignored and args[0] is always matched against _data, whatever the URI,
        // unlike MediaStore, which applies the selection.
        val gone = rows.filterValues { it.getAsString(MediaColumns.DATA) == args!![0] }.keys
        rows.keys.removeAll(gone)
        return gone.size
    }

    /**
     * Every query gives null, where the real provider returns a cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
