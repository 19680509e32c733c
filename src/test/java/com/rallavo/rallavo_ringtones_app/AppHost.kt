/*
 * Before each test, startApp registers ContactsProvider and MediaProvider under the contacts and
 * media authorities and then sets up MainActivity. All three are kept in lateinit fields, so
 * JUnit's @Before has to run startApp before any helper is used. send passes one call to the
 * handler that the activity registered on its engine. waitFor, answer and comeBack then supply
 * what the activity waits for: main looper work, a permission result, or a resume.
 */
package com.rallavo.rallavo_ringtones_app

import android.content.pm.PackageManager
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import phone.ContactsProvider
import phone.MediaProvider

/**
 * Channel names that the tests send on. A name with no handler gets notImplemented from the
 * messenger.
 */
const val STORE = "alejantab/launch_store"
const val PERMISSIONS = "requestNativePermission"

/**
 * Starts MainActivity under Robolectric with the phone's contacts and media stand-ins, and plays the
 * Dart side (send) and the user (answer, comeBack). Used by the example and the tests.
 */
open class AppHost {
    lateinit var contacts: ContactsProvider
    lateinit var media: MediaProvider
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller on every use, so a test that replaces controller gets the new
     * activity.
     */
    val activity: MainActivity get() = controller.get()

    @Before
    fun startApp() {
        // The providers are registered before the activity is built, so MainActivity can use them
        // from its first lifecycle call.
        contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        media = Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun send(channel: String, method: String, arguments: Any? = null): Reply =
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, arguments)

    /** Idles the main thread until a reply built on another thread arrives. */
    fun waitFor(reply: Reply): Reply {
        // There is no timeout, so a reply that never comes keeps this loop running. The sleep
        // gives the other thread time between idles.
        while (!reply.answered) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    /** The user answers the last permission request; a denial shows the rationale when [rationale]. */
    fun answer(grant: Boolean, rationale: Boolean = false) {
        // Needs a permission request made beforehand. Only the first permission's rationale flag
        // is set. A denial revokes nothing, so the permission must already be missing.
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (grant) shadowOf(activity.application).grantPermissions(*permissions)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permissions[0], rationale)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    /** The user leaves the app and comes back to it. */
    fun comeBack() {
        // Replays a full trip out of the app and back, ending in onResume, where pending settings
        // replies get their answer.
        controller.pause().stop().restart().start().resume()
    }
}
