/*
 * Bridges a Flutter app to native Android over two method channels: one sets ringtones, lists
 * contacts, asks for permissions and checks files, and the other opens store pages.
 * configureFlutterEngine registers the plugins and then both channels. Every call on the
 * permission channel is saved in lastCall, and its reply handle in pendingResult, before it is
 * dispatched. Replies that come later go through those fields: permission dialogs answer in
 * onRequestPermissionsResult, and returns from settings screens answer in onRestart. The contact
 * list is built on an AsyncTask and answered through its own result. Ringtones are written into
 * MediaStore, then assigned to one contact or made a system default.
 */
package com.rallavo.rallavo_ringtones_app

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tonosbailablesparacelulargratis.ringtonesbailables.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Both request codes get the same reply handling in onRequestPermissionsResult; they only mark
     * a request as coming from this activity.
     */
    private val storagePermissionRequestCode = 101
    private val contactsPermissionRequestCode = 102
    /**
     * Reply handle of the latest permission-channel call. Each new call replaces it, so a delayed
     * answer always goes to whichever call arrived last.
     */
    lateinit var pendingResult: MethodChannel.Result
    /**
     * Read only in onRestart, to tell which settings screen the user came back from.
     */
    private lateinit var lastCall: MethodCall
    // Set when a settings screen is opened; onRestart answers once, on the return from it.
    private var awaitingSettingsReturn = false

    /**
     * Runs on the AsyncTask's background thread. It walks every contact, skips those whose
     * HAS_PHONE_NUMBER is 0, and adds one JSON string per phone row of each remaining contact. A
     * contact with two numbers therefore gives two entries with the same "key". If the contacts
     * table is empty, the list is empty.
     */
    private fun buildContactList(): ArrayList<String> {
        val result: ArrayList<String> = arrayListOf<String>()
        val cr = this.contentResolver
        val cur = cr.query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null
        )

        if (cur!!.count > 0) {
            while (cur.moveToNext()) {
                val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                val name = cur.getString(
                    cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                )
                // HAS_PHONE_NUMBER is read as text, "0" or "1", and converted with toInt before
                // the comparison.
                if (cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                    ).toInt() > 0
                ) {
                    // This cursor is used only for its row count; sCur below runs the same
                    // selection and supplies the rows that are read.
                    val pCur = this.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        arrayOf(id),
                        null
                    )
                    if (pCur!!.count > 0) {
                        val sCur = this.contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                            arrayOf(id),
                            null
                        )

                        if (sCur!!.count > 0) {
                            while (sCur.moveToNext()) {
                                val phoneNo =
                                    sCur.getString(sCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                // A contact shown as "Home" with number 555 0100 becomes
                                // {"key":"Home","value":"555 0100"}.
                                var objJson = JSONObject()
                                objJson.put("key", name)
                                objJson.put("value", phoneNo)
                                result.add(objJson.toString())

                            }
                        }
                        sCur.close()
                    }
                    pCur.close()
                }
            }
        }
        cur.close()
        return result;
    }

    /**
     * The reply goes through the result passed in, not pendingResult, so a later call cannot
     * redirect it.
     */
    private fun startContactsTask(result: MethodChannel.Result) {
        ContactsLoadTask(this, result).execute()
    }

    /**
     * doInBackground runs off the main thread, so the contact queries do not block the UI.
     * onPostExecute runs on the main thread, which is where Flutter results must be answered. If
     * activity is null, doInBackground yields null and Dart receives null.
     */
    @SuppressLint("StaticFieldLeak")
    class ContactsLoadTask(
            val activity: MainActivity?,
            val result: MethodChannel.Result
    ) :
            AsyncTask<Any, Int, ArrayList<String>>() {
        override fun doInBackground(vararg req: Any?): ArrayList<String>? {
            return activity?.buildContactList()
        }


        override fun onPostExecute(rs: ArrayList<String>?) {
            super.onPostExecute(rs)
            result.success(rs)
        }
    }


    private fun resolveMimeType(uri: Uri): String? {

        return if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            this.contentResolver.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.getDefault()))
        }
    }


    private fun setUpLaunchStoreChannel() {
        // The Dart side must open a channel with exactly this name for these calls to arrive.
        val launchStoreChannel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "alejantab/launch_store")
        launchStoreChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "launch" -> {
                    // Without an android_id argument, the store page for this app's own package is
                    // opened.
                    var packageName: String? = call.argument("android_id")
                    if (null == packageName) {
                        packageName = this.packageName
                    }
                    try {
                        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (ex: ActivityNotFoundException) {
                        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                    }
                    // Replies as soon as the activity is started, without waiting for the user to
                    // leave the store.
                    result.success(null)
                }
                "launchUserPage" -> {
                    val userId: String? = call.argument("android_user")
                    try {
                        // The store-app form searches by publisher with the pub: prefix, while the
                        // web fallback searches the plain id.
                        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:$userId")))
                    } catch (ex: ActivityNotFoundException) {
                        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=$userId")))
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }


    private fun setUpNativePermissionChannel() {
        // These strings are the method names the Dart side sends; the first one is also the
        // channel name.
        val requestNativePermission = "requestNativePermission";
        val requestPermissionWriteExternalStorage = "requestPermissionWriteExternalStorage";
        val requestPermissionWReadContacts = "requestPermissionWReadContacts";
        val checkPermissionWriteSetting = "requestWriteSettings";

        val requestNativePermissionChannel =
                MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, requestNativePermission)
        // lastCall and pendingResult are stored before dispatch, so branches that do not reply at
        // once can answer later.
        requestNativePermissionChannel.setMethodCallHandler { call, result ->
            lastCall = call
            pendingResult = result;
            when (call.method) {
                "setRingtone" -> {
                    // Expects exactly four strings in this order: file path, title, type, phone
                    // number. A shorter list throws IndexOutOfBoundsException here.
                    val args = call.arguments as List<String>
                    applyRingtone(this, args[0], args[1], args[2], args[3])
                }
                checkPermissionWriteSetting -> {
                    // Replies at once if the app can already write settings; otherwise onRestart
                    // replies after the settings screen.
                    requestWriteSettings(result)
                }
                requestPermissionWReadContacts -> {
                    // Replies 1 at once when both contact permissions are held; otherwise
                    // onRequestPermissionsResult replies.
                    requestContactsPermission(result)
                }
                "getContactsList" -> {
                    // No permission is checked on this path.
                    startContactsTask(result)
                }
                requestPermissionWriteExternalStorage -> {
                    requestStoragePermission(result)
                }
                "openSettingApp" -> {
                    // No reply here. onRestart answers with whether WRITE_EXTERNAL_STORAGE is
                    // granted after the user returns.
                    this.openAppSettings()
                }
                "validateContentFolder" -> {
                    val args = call.arguments as List<String>
                    // Arguments are a directory path and a file name.
                    checkFileExists(args[0], args[1])
                }
                "getDownloadExternalStoragePublicDirectory" -> {
                    // Synchronous reply with the path of the shared Downloads directory as a
                    // string.
                    result.success(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS
                            ).toString()
                    )
                }
                else -> result.notImplemented()
            }
        }
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.data = Uri.parse("package:" + this.packageName);
        // The flag is set before the screen opens so that the next onRestart knows to answer.
        awaitingSettingsReturn = true
        this.startActivity(intent);
    }

    private fun requestContactsPermission(result: MethodChannel.Result) {
        val hasContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        val hasWriteContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        // If either permission is missing, both are requested together in a single dialog.
        if (hasContactsPermission != PackageManager.PERMISSION_GRANTED || hasWriteContactPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, arrayOf(
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
            ),
                    contactsPermissionRequestCode
            );
        } else {
            result.success(1);
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked.
     */
    private fun requestStoragePermission(result: MethodChannel.Result) {
        val hasWritePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
                    storagePermissionRequestCode
            );
        } else {
            result.success(1);
        }
    }

    /**
     * Writes the file into MediaStore, flagged as ringtone, notification and alarm but not music,
     * and then applies it according to type. The type is compared against the string resources
     * allContact, allCall, allAlarm and allNotification. The outcome is sent as a Boolean through
     * pendingResult.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private fun applyRingtone(context: Context, filePath: String, title: String, type: String, phoneNumber: String) {

        val track = File(filePath)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, track.absolutePath)
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.MIME_TYPE, this.resolveMimeType(Uri.fromFile(track)))
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        values.put(MediaStore.Audio.Media.IS_ALARM, true)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)

        if (Uri.fromFile(track) == null) {
            this.pendingResult.success(false)
        } else {
            // The per-contact case is handled only on Android 10 (API 29, Q) and later.
            if (type == context.getString(R.string.allContact)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later, the new MediaStore row is given its audio by
                    // copying the file's bytes through openOutputStream.
                    val uri = this.contentResolver.insert(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            values
                    )
                    var isFileCopied = false
                    try {
                        // If insert returned null, uri!! throws inside this try, and the outer
                        // catch leaves isFileCopied false.
                        this.contentResolver.openOutputStream(uri!!).use { output ->
                            val size = track.length().toInt()
                            val bytes = ByteArray(size)
                            try {
                                val buf = BufferedInputStream(FileInputStream(track))
                                buf.read(bytes, 0, bytes.size)
                                buf.close()
                                output!!.write(bytes)
                                output.close()
                                output.flush()
                                isFileCopied = true
                            } catch (e: IOException) {
                                isFileCopied = false
                            }
                        }
                    } catch (exception: Exception) {
                        isFileCopied = false
                    }

                    var isSuccess = false
                    if (uri != null && isFileCopied)
                        try {
                            // PhoneLookup matches the number against stored numbers. Only the
                            // first matching contact's _ID and LOOKUP_KEY are used. With no match,
                            // moveToFirst fails, getLong throws, and the catch reports false.
                            val phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber)
                            val projection = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY)
                            val contactCur =
                                    this.contentResolver.query(phoneLookupUri, projection, null, null, null)!!
                            val (contactId, lookupKey) = contactCur.use {
                                contactCur.moveToFirst()
                                Pair(contactCur.getLong(0), contactCur.getString(1))
                            }
                            val contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)
                                    ?: return this.pendingResult.success(false)
                            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString())
                            // isSuccess is set before update runs, so only an exception thrown by
                            // update turns it back to false.
                            isSuccess = true
                            this.contentResolver.update(contactUri, values, null, null)
                        } catch (e: Exception) {
                            isSuccess = false
                        }
                    this.pendingResult.success(uri != null && isSuccess)
                } else {
                    // Below Android 10 no contact ringtone is set.
                    this.pendingResult.success(false)
                }

            } else {
                // Handles every type other than allContact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val uri = this.contentResolver.insert(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            values
                    )
                    var isFileCopied = false
                    try {
                        this.contentResolver.openOutputStream(uri!!).use { output ->
                            val size = track.length().toInt()
                            val bytes = ByteArray(size)
                            try {
                                val buf = BufferedInputStream(FileInputStream(track))
                                buf.read(bytes, 0, bytes.size)
                                buf.close()
                                output!!.write(bytes)
                                output.close()
                                output.flush()
                                isFileCopied = true
                            } catch (e: IOException) {
                                isFileCopied = false
                            }
                        }
                    } catch (exception: Exception) {
                        isFileCopied = false
                    }

                    // A type matching none of the three resources still inserts and copies the
                    // file, and reports true without setting any default.
                    if (uri != null && isFileCopied) {
                        if (type == context.getString(R.string.allCall)) {
                            // This writes system settings, which needs the write-settings access
                            // that requestWriteSettings asks for.
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    context,
                                    RingtoneManager.TYPE_RINGTONE,
                                    uri
                            )
                        } else if (type == context.getString(R.string.allAlarm)) {
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, uri)
                        } else if (type == context.getString(R.string.allNotification)) {
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    context,
                                    RingtoneManager.TYPE_NOTIFICATION,
                                    uri
                            )
                        }
                    }
                    this.pendingResult.success(uri != null && isFileCopied)
                } else {
                    // Before Android 10, the row points at the file in place through the DATA
                    // column and nothing is copied. getContentUriForPath picks the audio table for
                    // the path. Any existing row with the same path is deleted first, so the
                    // insert does not add a duplicate.
                    val tmpRingtonePathUri = MediaStore.Audio.Media.getContentUriForPath(track.absolutePath)
                    this.contentResolver.delete(
                            tmpRingtonePathUri!!,
                            MediaStore.MediaColumns.DATA + "=?",
                            arrayOf(track.absolutePath)
                    )
                    val newUri = this.contentResolver.insert(tmpRingtonePathUri, values)
                    if (newUri != null) {
                        if (type == context.getString(R.string.allCall)) {
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    context,
                                    RingtoneManager.TYPE_RINGTONE,
                                    newUri
                            )
                        } else if (type == context.getString(R.string.allAlarm)) {
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri)
                        } else if (type == context.getString(R.string.allNotification)) {
                            RingtoneManager.setActualDefaultRingtoneUri(
                                    context,
                                    RingtoneManager.TYPE_NOTIFICATION,
                                    newUri
                            )
                        }
                    }
                    this.pendingResult.success(newUri != null)
                }
            }
        }
    }

    /**
     * Replies true only for an exact, case-sensitive name match among the directory's entries.
     * File.list returns null when the path is not a readable directory, and that case replies
     * false.
     */
    private fun checkFileExists(path: String, filename: String) {
        var exists = false;
        val filesList = File(path).list();
        if (filesList != null) {
            for (filenamechild in filesList) {
                if (filenamechild == filename) {
                    exists = true;
                    break;
                }
            }
        }
        this.pendingResult.success(exists);

    }

    /**
     * Public, unlike the other handlers, but it is reached only through the permission channel.
     */
    fun requestWriteSettings(result: MethodChannel.Result) {
        if (Settings.System.canWrite(this)) {
            result.success(true)
        } else {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + this.packageName)
            awaitingSettingsReturn = true
            this.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // For contacts, grantResults[0] is the READ_CONTACTS outcome; the WRITE_CONTACTS outcome
        // is not examined.
        if (requestCode == this.storagePermissionRequestCode || requestCode == this.contactsPermissionRequestCode) {
            // Reply codes: 1 means granted. The denied codes 2 and 3 are explained below.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.pendingResult.success(1)
            } else {
                // An empty array means the request was interrupted. Then no reply is sent and
                // pendingResult stays unanswered.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_DENIED) {
                    return
                }

                // 2 = denied, rationale can be shown; 3 = denied without rationale
                val showRationale = shouldShowRequestPermissionRationale(permissions[0])
                val result = if (showRationale) 2 else 3
                this.pendingResult.success(result)
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The method name compared here is the value of checkPermissionWriteSetting. Both checks
        // also need lastCall, which is set together with pendingResult, and answer only on the first
        // return after a settings screen was opened, as a result takes one reply.
        val returnedFromSettings = awaitingSettingsReturn
        // The flag is cleared before the checks, so a later return from elsewhere, such as the
        // home screen, sends no second reply.
        awaitingSettingsReturn = false
        if (returnedFromSettings && this::pendingResult.isInitialized && this.lastCall.method == "requestWriteSettings") {
            this.pendingResult.success(Settings.System.canWrite(this))
        }

        if (returnedFromSettings && this::pendingResult.isInitialized && this.lastCall.method == "openSettingApp") {
            // This reply is a Boolean, unlike the numeric codes sent after a permission dialog.
            val hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            this.pendingResult.success(hasWritePermission == PackageManager.PERMISSION_GRANTED)
        }

    }


    /**
     * The channels are registered here, together with the generated plugins, so they exist when
     * the engine is configured. Clearing FLAG_FULLSCREEN keeps the system status bar visible.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        this.setUpNativePermissionChannel()
        this.setUpLaunchStoreChannel()
    }

}
