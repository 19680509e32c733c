/*
 * Asserts, one method at a time, what MainActivity answers on each channel. Every test starts from
 * the fresh activity and empty providers that AppHost sets up. Permission replies are numbers: 1
 * when the permission is held, 2 when it is denied with a rationale to show, and 3 when it is
 * denied without one. Replies that wait on the user or a settings screen are asserted only after
 * answer or comeBack has let the activity produce them.
 */
package com.rallavo.rallavo_ringtones_app

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHost() {
    /**
     * Pops the next started intent, so each call checks a new start.
     */
    private fun opened() = shadowOf(activity).nextStartedActivity
    /**
     * Rewrites the same four-byte file on each call and returns it.
     */
    private fun tone() = File(activity.filesDir, "tone.mp3").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
    /**
     * setRingtone is answered before send returns, so value is read at once.
     */
    private fun setRingtone(file: File, type: String, phone: String = "") =
        send(PERMISSIONS, "setRingtone", listOf(file.path, "Tone", type, phone)).value

    @Test
    fun startKeepsStatusBarAndAnswersOnBothChannels() {
        // A fresh controller that has not run create yet, so FLAG_FULLSCREEN can be set on its
        // window before setup runs create. The assertion then shows that create cleared the flag.
        controller = Robolectric.buildActivity(MainActivity::class.java)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        controller.setup()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Both channels have handlers right after create, since a known method on each gets an
        // answer.
        assertEquals(true, send(PERMISSIONS, "requestWriteSettings").value)
        assertEquals(true, send(STORE, "launch").answered)
    }

    @Test
    fun storePageOpensGivenOrOwnPackageAndFallsBackToWeb() {
        assertEquals(true, send(STORE, "launch", mapOf("android_id" to "a.b")).answered)
        assertEquals("market://details?id=a.b", opened().dataString)
        send(STORE, "launch")
        assertEquals("market://details?id=${activity.packageName}", opened().dataString)
        // checkActivities makes unresolved intents fail. Only the https store page resolves, so
        // launch falls back to it.
        shadowOf(activity.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=a.b"))
        // An empty ActivityInfo is enough for the intent to count as resolved.
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo() })
        send(STORE, "launch", mapOf("android_id" to "a.b"))
        assertEquals(web.data, opened().data)
    }

    @Test
    fun publisherPageOpensStoreSearch() {
        assertEquals(true, send(STORE, "launchUserPage", mapOf("android_user" to "Me")).answered)
        assertEquals("market://search?q=pub:Me", opened().dataString)
    }

    @Test
    fun contactsListHasOneEntryPerNumberAndSkipsContactsWithout() {
        // With no contacts, the answer is an empty list, not null.
        assertEquals(emptyList<String>(), waitFor(send(PERMISSIONS, "getContactsList")).value)
        contacts.add("Ana", "1", "2")
        contacts.add("Sin")
        contacts.add("Luis", "3")
        // One JSON entry per number, in the order the contacts and their numbers were added. Sin
        // has no number and gets no entry.
        assertEquals(listOf("""{"key":"Ana","value":"1"}""", """{"key":"Ana","value":"2"}""", """{"key":"Luis","value":"3"}"""),
            waitFor(send(PERMISSIONS, "getContactsList")).value)
    }

    @Test
    fun contactsPermissionAnswersGrantedDeniedOrDeniedForGood() {
        val reply = send(PERMISSIONS, "requestPermissionWReadContacts")
        // The request asks for both read and write contacts.
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // A result with no grant entries leaves the reply unanswered.
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf())
        assertFalse(reply.answered)
        // A denial while the rationale should show gives 2.
        answer(grant = false, rationale = true)
        assertEquals(2, reply.value)
        val again = send(PERMISSIONS, "requestPermissionWReadContacts")
        // A denial with no rationale gives 3, the code for denied for good.
        answer(grant = false)
        assertEquals(3, again.value)
        val last = send(PERMISSIONS, "requestPermissionWReadContacts")
        answer(grant = true)
        assertEquals(1, last.value)
        // Already held, so it is answered 1 with no request to answer.
        assertEquals(1, send(PERMISSIONS, "requestPermissionWReadContacts").value)
    }

    @Test
    fun storagePermissionAndSettingsScreenAnswerWhetherWriteIsHeld() {
        val reply = send(PERMISSIONS, "requestPermissionWriteExternalStorage")
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A denial without a rationale gives 3.
        answer(grant = false)
        assertEquals(3, reply.value)
        // Opens the app's details screen. The reply waits for the return, then tells whether write
        // storage is held, which is false here.
        val back = send(PERMISSIONS, "openSettingApp")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened().action)
        comeBack()
        assertEquals(false, back.value)
        // Granted while away, so the reply on return is true.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val again = send(PERMISSIONS, "openSettingApp")
        comeBack()
        comeBack()
        assertEquals(true, again.value)
        assertEquals(1, send(PERMISSIONS, "requestPermissionWriteExternalStorage").value)
    }

    @Test
    fun writeSettingsOpensSystemScreenWhenNotAllowedAndAnswersOnReturn() {
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        val uid = activity.applicationInfo.uid
        // Before any mode is set, it answers true at once without opening a screen.
        assertEquals(true, send(PERMISSIONS, "requestWriteSettings").value)
        comeBack()
        // MODE_ERRORED makes the check fail, so the system screen opens and the reply waits until
        // the activity resumes, then answers false.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, activity.packageName, AppOpsManager.MODE_ERRORED)
        val reply = send(PERMISSIONS, "requestWriteSettings")
        assertFalse(reply.answered)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened().action)
        comeBack()
        assertEquals(false, reply.value)
        val again = send(PERMISSIONS, "requestWriteSettings")
        // Allowed while away, so the later answer is true.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, activity.packageName, AppOpsManager.MODE_ALLOWED)
        comeBack()
        comeBack()
        assertEquals(true, again.value)
    }

    @Test
    fun fileCheckNeedsExactNameInExistingFolder() {
        val folder = tone().parent
        assertEquals(true, send(PERMISSIONS, "validateContentFolder", listOf(folder, "tone.mp3")).value)
        // A name that differs only in case gives false.
        assertEquals(false, send(PERMISSIONS, "validateContentFolder", listOf(folder, "Tone.mp3")).value)
        assertEquals(false, send(PERMISSIONS, "validateContentFolder", listOf("$folder/none", "tone.mp3")).value)
    }

    @Test
    fun downloadsFolderIsThePublicOne() {
        // The answer is the public downloads path as a string.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
            send(PERMISSIONS, "getDownloadExternalStoragePublicDirectory").value)
    }

    @Test
    fun defaultToneIsANewMediaRowWithTheFilesBytes() {
        val tone = tone()
        for ((type, kind) in listOf("allCall" to RingtoneManager.TYPE_RINGTONE, "allAlarm" to RingtoneManager.TYPE_ALARM,
                "allNotification" to RingtoneManager.TYPE_NOTIFICATION)) {
            // Each type inserts its own media row. The default URI ends in the newest row id, its
            // type is the row's MIME type, and its bytes are the file's.
            assertEquals(true, setRingtone(tone, type))
            val uri = RingtoneManager.getActualDefaultRingtoneUri(activity, kind)
            assertEquals(media.rows.keys.max(), uri.lastPathSegment!!.toLong())
            assertEquals("audio/mpeg", activity.contentResolver.getType(uri))
            assertArrayEquals(tone.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        }
        // A file that does not exist gives false.
        assertEquals(false, setRingtone(File(tone.parent, "none.mp3"), "allCall"))
    }

    @Test
    fun contactToneGoesToTheContactWithThatNumber() {
        val luis = contacts.add("Luis", "555")
        // No contact has 777, so the call gives false and sets no ringtone.
        assertEquals(false, setRingtone(tone(), "allContact", "777"))
        assertNull(luis.customRingtone)
        assertEquals(true, setRingtone(tone(), "allContact", "555"))
        // The ringtone stored is the external audio URI of the row just inserted.
        assertEquals("content://media/external/audio/media/${media.rows.keys.max()}", luis.customRingtone)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to Android 9 (P), where the contact tone call gives false. The finally
        // block restores the real level even when the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertEquals(false, setRingtone(tone(), "allContact", "555"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun unknownMethodIsNotImplementedOnBothChannels() {
        // The messenger's Reply records notImplemented as the string "notImplemented".
        assertEquals("notImplemented", send(STORE, "other").value)
        assertEquals("notImplemented", send(PERMISSIONS, "other").value)
    }
}
