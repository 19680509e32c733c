/*
 * Walks through every method on both channels in one test, printing each reply instead of
 * asserting it. The steps share state in order. The contacts added for getContactsList are the
 * ones that setRingtone searches later, and the tone file from the files step is reused by both
 * tone steps. Permissions and app-op modes set in one step stay set for the next. Replies that
 * wait for the user are printed only after answer or comeBack has let MainActivity answer them.
 */
package com.rallavo.rallavo_ringtones_app

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: Robolectric starts MainActivity, and this plays the Dart side, and the user where a job
 * waits for one, printing each reply. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example : AppHost() {
    /**
     * Prints as soon as send returns, so a reply still pending shows as "(no reply yet)".
     */
    private fun call(channel: String, method: String, arguments: Any? = null) =
        send(channel, method, arguments).also { println("$method $arguments -> $it") }

    /**
     * nextStartedActivity takes the oldest started intent off the shadow's queue, so each call
     * reports one start, or null when nothing was started.
     */
    private fun opened() = println("  opened: ${shadowOf(activity).nextStartedActivity?.let { "${it.action} ${it.data}" }}")

    @Test
    fun start() {
        // Non-zero only when the window still carries FLAG_FULLSCREEN after setup.
        val fullscreen = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN
        println("Started, FLAG_FULLSCREEN set: ${fullscreen != 0}")

        println("Store pages")
        call(STORE, "launch", mapOf("android_id" to "com.example.tones")); opened()
        // With no android_id, the page opened is the one for the activity's own package.
        call(STORE, "launch"); opened()
        call(STORE, "launchUserPage", mapOf("android_user" to "Rallavo")); opened()
        // With checkActivities on, starting an intent that nothing resolves fails. Only the https
        // page for the same id is given a resolver, so launch falls back to it. The setting is
        // switched off again below so that later screens start without resolvers.
        shadowOf(activity.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.tones"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        print("(no store app) "); call(STORE, "launch", mapOf("android_id" to "com.example.tones")); opened()
        shadowOf(activity.application).checkActivities(false)

        println("Contacts list")
        // Ana's two numbers give two entries, and Sin Numero, who has none, gives no entry.
        contacts.add("Ana", "555-0101", "555-0102")
        contacts.add("Luis", "555-0200")
        contacts.add("Sin Numero")
        // The list is answered from another thread, so send alone would return it unanswered.
        println("getContactsList -> ${waitFor(send(PERMISSIONS, "getContactsList"))}")

        println("Permissions: the user grants, denies with a rationale, denies for good")
        for ((method, permission) in listOf("requestPermissionWReadContacts" to Manifest.permission.READ_CONTACTS,
                "requestPermissionWriteExternalStorage" to Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // answer never revokes a permission, so each permission is denied here before its
            // first request.
            shadowOf(activity.application).denyPermissions(permission)
            // The three answers give 2, 3 and 1 in turn, the codes that MainActivityTest checks.
            var reply = call(PERMISSIONS, method); answer(grant = false, rationale = true); println("  denied: $reply")
            reply = call(PERMISSIONS, method); answer(grant = false); println("  denied for good: $reply")
            reply = call(PERMISSIONS, method); answer(grant = true); println("  granted: $reply")
            // The permission is held now, so the reply comes at once with no request to answer.
            call(PERMISSIONS, method)
        }
        // Denied again so that the settings screen returns with the permission missing.
        shadowOf(activity.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The reply stays pending until the activity comes back and reports whether write storage
        // is held.
        var reply = call(PERMISSIONS, "openSettingApp"); opened(); comeBack(); println("  back: $reply")
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        reply = call(PERMISSIONS, "openSettingApp"); opened(); comeBack(); println("  allowed, back: $reply")

        println("Write settings")
        // While write settings are allowed, this answers at once without opening a screen.
        call(PERMISSIONS, "requestWriteSettings")
        val appOps = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        val uid = activity.applicationInfo.uid
        // MODE_ERRORED makes the check fail, so the call opens the system screen and its reply
        // waits for the return.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, activity.packageName, AppOpsManager.MODE_ERRORED)
        reply = call(PERMISSIONS, "requestWriteSettings"); opened()
        // Allowed before the return, and the reply is printed after it.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, activity.packageName, AppOpsManager.MODE_ALLOWED)
        comeBack(); println("  allowed, back: $reply")

        println("Files")
        val folder = File(activity.filesDir, "tones").apply { mkdirs() }
        // 64 bytes holding 0 to 63, which the tone steps compare byte for byte.
        val tone = File(folder, "tone.mp3").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Only an existing folder that holds a file of exactly this name gives true.
        call(PERMISSIONS, "validateContentFolder", listOf(folder.path, "tone.mp3"))
        call(PERMISSIONS, "validateContentFolder", listOf(folder.path, "other.mp3"))
        call(PERMISSIONS, "validateContentFolder", listOf(folder.path + "/missing", "tone.mp3"))
        call(PERMISSIONS, "getDownloadExternalStoragePublicDirectory")

        println("Default tones")
        for ((type, kind) in listOf("allCall" to RingtoneManager.TYPE_RINGTONE,
                "allAlarm" to RingtoneManager.TYPE_ALARM, "allNotification" to RingtoneManager.TYPE_NOTIFICATION)) {
            // The arguments are file path, title, tone type and phone number. The number is empty
            // for the three default types.
            call(PERMISSIONS, "setRingtone", listOf(tone.path, "Tone", type, ""))
            val uri = RingtoneManager.getActualDefaultRingtoneUri(activity, kind)
            // The default URI points at a new media row. Its bytes are read back through
            // MediaProvider's file and compared with the source file.
            val same = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(tone.readBytes())
            println("  default: $uri, bytes equal to the file's: $same")
        }
        // A path with no file behind it gives false.
        call(PERMISSIONS, "setRingtone", listOf(folder.path + "/missing.mp3", "Tone", "allCall", ""))

        println("Contact tone")
        // 555-0200 is Luis's only number, and Luis is contacts[1] because he was added second.
        call(PERMISSIONS, "setRingtone", listOf(tone.path, "Tone", "allContact", "555-0200"))
        // Row ids grow from 1, so the largest key is the row this call inserted.
        println("  new row: media/${media.rows.keys.max()}, Luis's CUSTOM_RINGTONE: ${contacts.contacts[1].customRingtone}")
        // No contact has this number, so the reply is false and no ringtone changes.
        call(PERMISSIONS, "setRingtone", listOf(tone.path, "Tone", "allContact", "555-9999"))

        println("Unknown calls")
        // Unknown methods get "notImplemented" on each channel.
        call(STORE, "unknown")
        call(PERMISSIONS, "unknown")
    }
}
