/*
 * Robolectric tests that drive the app end to end, each with a freshly started MainActivity. The
 * tests play the phone with shadow package installs and broadcasts. They play Dart by calling the
 * handlers the messengers recorded and by reading what those messengers sent. Services are taken
 * from the shadow application's started intents and run through a ServiceController. The main
 * looper is idled after each step so broadcasts and posted work finish before the asserts.
 */
package com.lorrilin.defsquid

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.lorrilin.defsquid.app_install.service.AppInstallService
import com.lorrilin.defsquid.app_install.service.AppUninstallService
import com.lorrilin.defsquid.app_install.service.ChannelService
import com.lorrilin.defsquid.data.model.AppInfo
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

private const val NEXT_SCAN = "com.lorrilin.defsquid.NEXT_SCAN_ACTION"

/** Each test launches the app; the helpers play the phone and the Dart side. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()!!
    private val prefs = app.getSharedPreferences("DefSquidPref", 0)!!
    /**
     * JUnit makes a new AppTest for each test, so each test gets its own activity; setup runs it
     * through onResume, which registers its receivers.
     */
    private val launched = Robolectric.buildActivity(MainActivity::class.java).setup()!!
    /**
     * This is the UI's end of the main channel: MainActivity's handler is looked up here, and what
     * it sends is read back from here.
     */
    private val ui: BinaryMessenger = launched.get().flutterEngine.dartExecutor
    private val services = ArrayList<ServiceController<*>>()
    private val callback = FlutterCallbackInformation()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /** Dart calls [method] on [channel]; gives back the replies, each as [seen] when it came. */
    fun call(dart: BinaryMessenger, channel: String, method: String, arguments: Any? = null,
             seen: (Any?) -> Any? = { it }): List<Any?> {
        val replies = ArrayList<Any?>()
        dart.handlers[channel]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            // seen runs when the reply arrives, so it can capture the state of that moment, such
            // as whether the engine is destroyed yet.
            override fun success(result: Any?) { replies.add(seen(result)) }
            override fun notImplemented() { replies.add("not implemented") }
        })
        idle()
        return replies
    }

    fun save(key: String, value: Any) = call(ui, MainActivity.CHANNEL, "saveSetting", mapOf("key" to key, "value" to value))

    fun install(name: String?, packageName: String) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = packageName
        // A null label leaves the package name as the app name: install(null, "one") is expected
        // to queue an AppInfo whose name is one.
        info.applicationInfo!!.nonLocalizedLabel = name
        // sourceDir turns into apkPath, so install("Two", "two") yields /data/app/two.apk.
        info.applicationInfo!!.sourceDir = "/data/app/$packageName.apk"
        shadowOf(app.packageManager).installPackage(info)
    }

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    fun packageEvent(action: String, packageName: String) = broadcast(Intent(action, Uri.parse("package:$packageName")))

    /**
     * Takes the next started service intent off the list, or gives null when none is left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedService

    fun started(service: Class<*>): Any? {
        val intent = nextStarted()!!
        assertEquals(service.name, intent.component!!.className)
        return intent.extras!!.get("QUEUE_APP_KEY")
    }

    fun <T : ChannelService> run(service: Class<T>, intent: Intent): T =
        Robolectric.buildService(service, intent).create().startCommand(0, 1).also { services.add(it) }.get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun mainActivityIsTheInstanceWhileItLives() {
        save("SCAN_NEW_APPS", true)
        assertSame(launched.get(), MainActivity.instance)
        launched.destroy()
        // With the activity gone, a removal starts no scan even though scanning is on.
        assertNull(MainActivity.instance)
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "gone")
        assertNull(nextStarted())
    }

    @Test
    fun uiSavesSettings() {
        assertEquals(listOf(true), save("SCAN_NEW_APPS", true))
        // 1L shl 40 is 1099511627776, past Int range; PrefsHelper stores any Number with putLong,
        // so it reads back whole.
        save("installCallBackID", 1L shl 40)
        assertEquals(true, prefs.getBoolean("SCAN_NEW_APPS", false))
        assertEquals(1L shl 40, prefs.getLong("installCallBackID", 0))
    }

    @Test
    fun notifyServiceUpdateReachesUi() {
        MainActivity.instance!!.notifyServiceUpdate()
        assertEquals("serviceUpdate", ui.sent.single().method)
    }

    @Test
    fun installStartsInstallScan() {
        save("SCAN_NEW_APPS", true)
        install(null, "one")
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "one")
        assertEquals(AppInfo.create("one", "/data/app/one.apk", "one"), started(AppInstallService::class.java))
    }

    @Test
    fun removalStartsUninstallScan() {
        save("SCAN_NEW_APPS", true)
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "gone")
        assertEquals(AppInfo.createForRemoval("gone"), started(AppUninstallService::class.java))
    }

    /** The start: from the phone's install to the install queued behind its scan. */
    @Test
    fun installDuringScanIsQueuedUntilItFinishes() {
        save("SCAN_NEW_APPS", true)
        install("One", "one")
        install("Two", "two")
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "one")
        val dart = run(AppInstallService::class.java, nextStarted()!!).engine.dartExecutor
        // The second install arrives while the first app's scan still runs, so it starts nothing
        // and waits.
        packageEvent(Intent.ACTION_PACKAGE_INSTALL, "two")
        assertNull(nextStarted())
        // Dart's finished on the scan channel is expected to start the queued install and leave
        // the stored queue as [].
        call(dart, ChannelService.CHANNEL, "finished")
        assertEquals(AppInfo.create("Two", "/data/app/two.apk", "two"), started(AppInstallService::class.java))
        assertEquals("[]", prefs.getString("IN_QUEUE_APPS_KEY", null))
    }

    @Test
    fun nothingToScan() {
        // A next-scan broadcast with nothing queued starts nothing, and neither does an install
        // while SCAN_NEW_APPS is unsaved.
        broadcast(Intent(NEXT_SCAN))
        install("One", "one")
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "one")
        assertNull(nextStarted())

        save("SCAN_NEW_APPS", true)
        // A package that the package manager does not know starts nothing and is expected to give
        // one log line in this test.
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "missing")
        assertNull(nextStarted())
        assertEquals(1, ShadowLog.getLogsForTag("AppInstallReceiver").size)
    }

    /** Saves the UI's callback under [key], sends [appInfo] to be scanned, runs the service; Dart says "ready". */
    fun <T : ChannelService> scan(service: Class<T>, key: String, appInfo: AppInfo): T {
        // Handle 9 is registered for callback and saved as a Long, so the service's getLong under
        // key finds it and its lookup gives back callback.
        FlutterCallbackInformation.registered[9L] = callback
        save(key, 9L)
        broadcast(Intent(NEXT_SCAN).putExtra("QUEUE_APP_KEY", appInfo))
        val scan = run(service, nextStarted()!!)
        assertSame(callback, scan.engine.dartExecutor.dartCallback.callbackInformation)
        // [[true, false]] means ready was answered true while the engine was still running; the
        // ready call also made the service notify the UI once.
        assertEquals(listOf(listOf(true, false)), scan.call("ready"))
        assertEquals("serviceUpdate", ui.sent.single().method)
        return scan
    }

    /** Replies with whether the engine was destroyed when they came. */
    fun ChannelService.call(method: String) = call(engine.dartExecutor, ChannelService.CHANNEL, method) {
        listOf(it, engine.destroyed)
    }

    /**
     * After finished, this expects four things: the scan channel's handler gone, a self-stop, a
     * next-scan broadcast without extras sent last, and a second serviceUpdate to the UI.
     */
    fun ChannelService.assertFinished() {
        assertNull(engine.dartExecutor.handlers[ChannelService.CHANNEL])
        assertEquals(true, shadowOf(this).isStoppedBySelf)
        assertEquals(NEXT_SCAN, shadowOf(app).broadcastIntents.last().action)
        assertNull(shadowOf(app).broadcastIntents.last().extras)
        assertEquals(2, ui.sent.size)
    }

    @Test
    fun installScan() {
        val scan = scan(AppInstallService::class.java, "installCallBackID", AppInfo.create("One", "/one.apk", "one"))
        val sent = scan.engine.dartExecutor.sent.single()
        assertEquals("continue", sent.method)
        // The install scan sends its app to Dart under the keys appName, apkPath and pName.
        assertEquals(mapOf("appName" to "One", "apkPath" to "/one.apk", "pName" to "one"), sent.arguments)
        assertEquals(listOf(listOf(true, false)), scan.call("finished"))
        scan.assertFinished()
        destroyServices()
        // instance still points to the destroyed service, whose onDestroy has nulled channel.
        assertNull(ChannelService.instance.channel)
    }

    @Test
    fun installScanWithoutAppOrKnownMethod() {
        // There is no QUEUE_APP_KEY extra, so appInfo stays null; Dart's ready then gets empty
        // strings for each field.
        val scan = run(AppInstallService::class.java, Intent(app, AppInstallService::class.java))
        assertEquals(listOf("not implemented"), scan.call("scan"))
        scan.call("ready")
        assertEquals(mapOf("appName" to "", "apkPath" to "", "pName" to ""), scan.engine.dartExecutor.sent.single().arguments)
    }

    @Test
    fun uninstallScanAnswersFinishedLast() {
        val scan = scan(AppUninstallService::class.java, "uninstallCallbackID", AppInfo.createForRemoval("gone"))
        assertEquals("gone", scan.engine.dartExecutor.sent.single().arguments)
        // [[true, true]] means that, unlike the install scan, the uninstall scan destroys its
        // engine before it answers finished.
        assertEquals(listOf(listOf(true, true)), scan.call("finished"))
        scan.assertFinished()
    }
}
