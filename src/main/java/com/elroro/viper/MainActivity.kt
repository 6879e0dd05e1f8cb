/*
 * Hosts the Flutter UI and answers its platform-channel calls: biometric prompts, keep-alive and
 * settings actions, language and dark-mode queries, secure-window flags, copying files into a
 * Downloads subfolder, HEIC-to-JPEG conversion and proximity-driven screen-off.
 * configureFlutterEngine wires one method channel to handleMethodCall and two event channels, one
 * of which carries lifecycle strings sent from onPause, onResume and onDestroy. Authentication
 * parks its MethodChannel.Result in pendingResult, answered later from finishAuthentication, and
 * the settings jump in settingsResult, answered from onResume. The proximity listener and wake
 * lock live in fields so the release helpers and onDestroy can undo them.
 */
package com.elroro.viper

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import keepalive.KeepAliveHelper
import biometric.AuthenticationCallback
import biometric.BiometricPrompt
import biometriccompat.BiometricCompat
import events.DeviceStreamHandler
import events.LifecycleStreamHandler
import events.SensorListener
import app.fingerprint.DeviceIdProvider
import app.fingerprint.FingerprintAuthenticator
import fingerprintcompat.FingerprintCompat
import identifier.IdentifierHelper
import plugin.ExtraPlugin
import service.ServiceHelper

/**
 * Acts as both the biometric AuthenticationCallback and the FingerprintAuthenticator error
 * callback, so all prompt outcomes come back to this activity and end in finishAuthentication.
 */
class MainActivity : FlutterFragmentActivity(), AuthenticationCallback,
    FingerprintAuthenticator.ErrorCallback
{

    // Non-null while an authentication prompt is in flight; authenticate refuses a second prompt
    // while it is set, and finishAuthentication clears it.
    private var biometricPrompt: BiometricPrompt? = null

    // Parked by authenticate and answered once by finishAuthentication, which sets it to null.
    private var pendingResult: MethodChannel.Result? = null
    // Parked by jumpSetting and answered by onResume; kept apart from pendingResult so that the
    // onPause that leaving for Settings causes does not answer it.
    private var settingsResult: MethodChannel.Result? = null
    // Set by jumpSetting so that the next onResume, after the user comes back from system
    // settings, replies to the waiting call.
    private var settingsReturnPending = false

    // 屏幕常亮 + 传感器返回的变量
    private var wakeLock: PowerManager.WakeLock? = null
    // Non-null only while screenAutoLock has a proximity listener registered; the release helpers
    // unregister through it and then clear it.
    private var sensorManager: SensorManager? = null

    // One listener instance is kept so unregisterListener removes exactly the object that
    // registerListener added.
    private val sensorListener = SensorListener()
    // The same handler is given to the lifecycle event channel and read here through currentSink,
    // so events are only delivered while Dart is listening.
    private var lifecycleStreamHandler = LifecycleStreamHandler()


    // Leaving the foreground cancels any prompt and answers the pending call with [false, 1]
    // before Dart is told "onPause".
    override fun onPause() {
        super.onPause()
        biometricPrompt?.cancel()
        finishAuthentication(false, 1)
        val eventSink = lifecycleStreamHandler.currentSink()
        eventSink?.success("onPause")
    }

    // The log lines print the current time, the last attempt time and their difference, which the
    // check below uses.
    override fun onCancel() {
        Log.e("TAG", "-------${System.currentTimeMillis()}")
        Log.e("TAG", "-------${FingerprintAuthenticator.lastAttemptTime}")
        Log.e(
            "TAG",
            "-------${(System.currentTimeMillis() - FingerprintAuthenticator.lastAttemptTime)}"
        )
        // A cancel within 100 ms of the last recorded attempt is reported with fallback -1, a
        // later one with 1; e.g. lastAttemptTime 1000 and now 1050 gives 50, so -1.
        if (System.currentTimeMillis() - FingerprintAuthenticator.lastAttemptTime <= 100) {
            finishAuthentication(false, -1)
        } else {
            finishAuthentication(false, 1)
        }
    }

    override fun onError(errString: CharSequence?) {}

    // ExtraPlugin is added before super.configureFlutterEngine runs; the channel name fields used
    // below are property initializers, already set when the activity was constructed.
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.getPlugins().add(ExtraPlugin())
        super.configureFlutterEngine(flutterEngine)
        //方法通道
        MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            methodChannelName
        ).setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        //事件监听
        val eventChannel =
            EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), eventChannelName)
        // The device event channel has its own handler instance here; the activity keeps no
        // reference to it.
        eventChannel.setStreamHandler(DeviceStreamHandler())

        val lifecycleChannel =
            EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                lifecycleChannelName
            )
        // Registering the stored handler is what lets the lifecycle overrides reach Dart through
        // currentSink.
        lifecycleChannel.setStreamHandler(lifecycleStreamHandler)
    }

    // Supplies CameraX with the default Camera2-backed configuration.
    fun getCameraXConfig(): CameraXConfig {
        return Camera2Config.defaultConfig()
    }

    // IdentifierHelper is initialised with the Application context right after the activity is
    // created.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        IdentifierHelper.init(application)
    }

    // Return from the settings screen is detected here: the flag is reset first and the parked
    // result gets an empty string.
    override fun onResume() {
        super.onResume()
        if (settingsReturnPending) {
            settingsReturnPending = false
            settingsResult?.success("")
            settingsResult = null
        }
        // Any ringtone started by KeepAliveHelper is stopped whenever the activity comes back to
        // the foreground.
        KeepAliveHelper.stopRingtone(this)

        val eventSink = lifecycleStreamHandler.currentSink()
        eventSink?.success("onResume")
    }


    // Channel names must match the ones used on the Dart side, or calls and events are never
    // delivered.
    private val methodChannelName = "channel/flutter.dev/android"
    private val eventChannelName = "eventChannel/flutter.dev"


    /** 监听app生命周期 **/
    private val lifecycleChannelName = "eventChannel/app_life_cycle_state"

    // "onTerminate" is sent before super.onDestroy so the sink is still reachable; afterwards the
    // prompt is destroyed, the pending call answered with [false, 1] and the wake lock and sensor
    // released.
    override fun onDestroy() {
        val eventSink = lifecycleStreamHandler.currentSink()
        eventSink?.success("onTerminate")
        super.onDestroy()
        biometricPrompt?.destroy()
        finishAuthentication(false, 1)
        releaseSleepLock()
        Log.d("MainActivity:onDestroy", "==============> onDestroy")
    }

    override fun onFailed() {
    }

    override fun onSucceeded23(@SuppressLint("RestrictedApi") result: FingerprintCompat.AuthResult?) {
        finishAuthentication(true, 0)
    }

    override fun onSucceeded28(result: BiometricCompat.AuthResult?) {
        finishAuthentication(true, 0)
    }


    // Every authentication outcome funnels here and is sent as a two-item list [success,
    // fallback], e.g. [true, 0] on success.
    private fun finishAuthentication(success: Boolean, fallback: Int) {
        // The attempt bookkeeping runs only for a failed result with fallback 0: when the last
        // attempt is at most 60000 ms old, its time is refreshed and failureCount grows.
        if (fallback == 0 && !success) {
            if (System.currentTimeMillis() - FingerprintAuthenticator.lastAttemptTime <= 1000 * 60) {
                FingerprintAuthenticator.lastAttemptTime = System.currentTimeMillis()
                FingerprintAuthenticator.failureCount++
            }
        }

        // Clearing pendingResult and biometricPrompt after replying makes later calls here (from
        // onPause or onDestroy) send nothing and lets a new authenticate start.
        pendingResult?.success(listOf(success, fallback))
        pendingResult = null
        biometricPrompt = null
    }

    // Maps the authenticator's error codes to fallback values as written: -100 to -1, 1 and 12 to
    // 3, 11 to 2, everything else to 4.
    override fun onError(errorCode: Int) {
        when (errorCode) {
            -100 -> finishAuthentication(
                false,
                -1
            )

            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> finishAuthentication(
                false,
                3
            )

            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> finishAuthentication(
                false,
                2
            )

            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> finishAuthentication(
                false,
                3
            )

            else -> finishAuthentication(
                false,
                4
            )
        }
    }


    /** 处理method */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each branch answers through result except where it parks the result or replies later
        // from another thread.
        when (call.method) {
            "getDeviceId" -> {
                result.success(DeviceIdProvider.getDeviceId(this@MainActivity))
            }

            "getBrandOfPhone" -> {
                val romName = KeepAliveHelper.getRomName()
                result.success(romName)
            }

            /**保活 */
            "keepAlive" -> {
                // Adds the battery fragment into the Flutter fragment container and calls
                // updateService with false; stopAliveService below calls it with true.
                KeepAliveHelper.addBatteryFragment(this, FlutterFragmentActivity.FRAGMENT_CONTAINER_ID)
                ServiceHelper.updateService(this, false)
                result.success("")
            }

            "startEstablish" -> {
                KeepAliveHelper.startEstablish(this, call.arguments)
                ServiceHelper.updateService(this, false)
                result.success("")
            }

            "closeBiometrics" -> {
                biometricPrompt?.cancel()
                finishAuthentication(false, 3)
                result.success(true)
            }

            "jumpSetting" -> {
                // The result is not answered here; onResume answers it once the user returns from
                // Settings.
                settingsResult = result
                settingsReturnPending = true
                startActivity(Intent(Settings.ACTION_SETTINGS));
            }

            /**不同厂商的跳转设置页 **/
            "handleSettingsByType" -> {
                // A non-String argument becomes null through the safe cast and is passed on as
                // null.
                val action = call.arguments as? String
                KeepAliveHelper.handleAutoStartAction(this, action)
                result.success("")
            }
            /** 停止保活服务 **/
            "stopAliveService" -> {
                KeepAliveHelper.startIm(this)
                ServiceHelper.updateService(this, true)
                result.success("")
            }

            "authenticate" -> {
                // Only one prompt at a time: a second call while one is running gets [false, 1]
                // immediately.
                if (biometricPrompt == null) {
                    val argumentList = call.arguments as List<*>
                    pendingResult = result
                    // The argument list is read by position: index 0 and 5 as Boolean, 1 to 4 as
                    // String; pendingResult is set first so callbacks fired during creation can
                    // answer it.
                    biometricPrompt = FingerprintAuthenticator.INSTANCE.authenticate(
                        this,
                        argumentList[0] as Boolean,
                        this,
                        argumentList[1] as String,
                        argumentList[2] as String,
                        argumentList[3] as String,
                        argumentList[4] as String,
                        argumentList[5] as Boolean,
                        this
                    )

                    // A null session means no prompt could be created, so the call is answered at
                    // once with [false, -1].
                    if (biometricPrompt == null) {
                        // failed to create a prompt
                        finishAuthentication(false, -1)
                    }
                } else {
                    result.success(listOf(false, 1))
                }
            }

            "isProductForMainland" -> {
                result.success(true)
            }

            /** 通知p2p状态变更 **/
            "notifyP2pStateChanged" -> {
                val connected = call.arguments as Boolean
                KeepAliveHelper.notifyP2pState(this, connected)
                result.success("")
            }

            /** 支持的认证方式 **/
            "getAvailableBiometrics" -> {
                result.success(FingerprintAuthenticator.INSTANCE.getSupportedTypes(this))
            }

            "showSecure" -> {
                // Only the string "1" clears FLAG_SECURE; any other value, including null or a
                // non-String, sets it and blocks screenshots of this window.
                val flag = call.arguments as? String
                if (flag == "1") {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    // 不允许截屏带有安全属性的当前窗口
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
                result.success(true)
            }

            /** 获取手机语言 */
            "getLocalLanguage" -> {
                // If Locale.getDefault throws, the first locale of the resource configuration is
                // used instead.
                var locale: Locale
                try {
                    locale = Locale.getDefault()
                } catch (e: Exception) {
                    locale = resources.configuration.locales[0]
                }

                // Exact English, UK or US locales give 1 directly; every other locale goes through
                // getLanguageCode, e.g. zh-CN gives 0.
                val language = when {
                    locale.country == "CN" -> getLanguageCode(locale)
                    Locale.ENGLISH == locale || Locale.UK == locale || Locale.US == locale -> 1
                    locale.country == "TW" -> getLanguageCode(locale)
                    else -> getLanguageCode(locale)
                }
                result.success(language)
            }
            /** 获取手机的深色模式 */
            "getPlatformBrightness" -> {
                // API 30 and above read isNightModeActive; older versions mask uiMode and compare
                // with UI_MODE_NIGHT_YES; either way the reply is "dark" or "light".
                val nightMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11 (API 30) 及以上
                    resources.configuration.isNightModeActive
                } else {
                    // Android 11 以下
                    val nightModeFlags =
                        resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                    nightModeFlags == Configuration.UI_MODE_NIGHT_YES
                }

                val brightness = if (nightMode) "dark" else "light"
                result.success(brightness)
            }

            // **************************  文件相关 ***************************************

            /** 保存文件到Download/iCom/目录 */
            "saveFile2Downloads" -> {
                // Copies the given file into a subfolder of the public Downloads directory and
                // replies with the new path, or an empty string on missing input or any exception.
                val filePath = call.arguments as? String
                if (filePath != null && filePath.isNotEmpty()) {
                    var destPath = ""
                    try {
                        // 获取文件名
                        val fileName = filePath.substringAfterLast('/').substringBeforeLast('.')
                        val fileExtension = filePath.substringAfterLast('/').substring(fileName.length)
                        var saveName = fileName + fileExtension
                        val downloadDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )

                        val path = downloadDir.getPath()
                        val file = File("$path/iCom/")

                        // 不存在就创建
                        if (!file.exists()) {
                            file.mkdir()
                        }
                        // Every entry whose full path contains the base name is counted; e.g. for
                        // "report.pdf" with "report.pdf" and "report(1).pdf" already present the
                        // count is 2.
                        val files = file.listFiles()
                        val listFiles = ArrayList<File>()
                        // 包含同名文件的数目加入
                        if (files != null) {
                            for (f in files) {
                                val path = f.path
                                if (path.contains(fileName)) {
                                    listFiles.add(f)
                                }
                            }
                        }

                        // 新文件名
                        if (listFiles.isNotEmpty()) {
                            // With that count of 2 the copy is saved as "report(2).pdf", or under the
                            // next number not yet taken; with no match it keeps the plain name.
                            var count = listFiles.size
                            while (File(file, fileName + "(" + count + ")" + fileExtension).exists()) count++
                            saveName = fileName + "(" + count + ")" + fileExtension
                        }
                        destPath = file.getPath() + "/" + saveName

                        // The source is opened before the destination, so a missing source file
                        // fails before any destination file is created.
                        val inputStream = FileInputStream(File(filePath))// 源文件流
                        val outputStream = FileOutputStream(File(destPath))// 目的文件流

                        var read: Int = 0
                        val buffer = ByteArray(1024)
                        //当源文件读取完后返回值为-1
                        while (inputStream.read(buffer).also({ read = it }) != -1) {
                            outputStream.write(buffer, 0, read)
                            outputStream.flush()
                        }

                        // 更新相册
                        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        // The media-scanner broadcast asks the system to index the new file so it
                        // shows up in media apps.
                        scanIntent.setData(Uri.fromFile(File(destPath)))
                        sendBroadcast(scanIntent)

                        inputStream.close()
                        outputStream.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        destPath = ""
                    } finally {
                        // Runs on both paths, so the caller always gets a reply: the new path, or
                        // an empty string after an exception.
                        result.success(destPath)
                    }
                } else {
                    result.success("")
                }
            }

            /** 打开文件所在目录 */
            "openFolderByFilePath" -> {
                val filePath = call.arguments as? String
                if (filePath.isNullOrEmpty()) {
                    result.error("error", "file path is null or Empty", null)
                } else {
                    try {
                        val file = File(filePath)
                        // 文件目录的名称
                        val parentFile = file.getParentFile()
                        // The folder name is taken from the grandparent of the file, e.g.
                        // ".../Download/sub/x.pdf" yields "Download"; a path without that depth
                        // throws and is answered with an error.
                        val grandparentFile = parentFile?.getParentFile()
                        val downloadName =
                            grandparentFile?.getPath()?.substringAfterLast("/") ?: throw Exception("downloadName is null")

                        // The external-storage documents URI points at that folder's app subfolder
                        // and is passed as the picker's initial location.
                        val uri =
                            Uri.parse("content://com.android.externalstorage.documents/document/primary:%2f${downloadName}%2fiCom%2f")
                        val intent =
                            Intent(Intent.ACTION_OPEN_DOCUMENT)
                        intent.type = "*/*"
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        // 会打开Downdload的iCom目录
                        intent.putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            uri
                        )
                        // Read permission on the URI is granted to the document picker; success is
                        // logged and answered with an empty string.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        startActivity(intent)
                        Log.d("iCom:openFolderByFilePath", "uri: ${uri.getPath()}  ${uri} ")
                        result.success("")
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        result.error("error", e.message, null)
                    }
                }
            }

            /** 创建多个文件，但是通道只允许传入一个文件路径，所以直接传入完整路径
             *  获取并检查文件 ，若同名则判断文件数量，然后返回文件路径
             * */
            "getExistsFilePath" -> {
                val filePath = call.arguments as? String
                if (!filePath.isNullOrEmpty()) {
                    var existFilePath = ""
                    try {
                        // 获取文件名
                        val fileName = filePath.substringAfterLast('/').substringBeforeLast('.')
                        val fileExtension = filePath.substringAfterLast('/').substring(fileName.length)
                        var newSaveName = fileName + fileExtension
                        val downloadDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                        )

                        val path = downloadDir.getPath()
                        val file = File("$path/iCom/")

                        // Counts entries whose path contains the base name, then builds a plain
                        // path and a numbered candidate such as ".../a(1).txt".
                        if (file.exists()) {
                            val files = file.listFiles()
                            val listFiles = ArrayList<File>()
                            // 包含同名文件的数目加入
                            if (files != null) {
                                for (f in files) {
                                    val path = f.path
                                    if (path.contains(fileName)) {
                                        listFiles.add(f)
                                    }
                                }
                            }

                            // Holds the un-numbered path, e.g. ".../a.txt", the answer when no name
                            // matches and the fallback below.
                            var newFilePath = file.getPath() + "/" + newSaveName
                            newSaveName = if (listFiles.isNotEmpty()) {
                                file.getPath() + "/" + fileName + "(" + listFiles.size + ")" + fileExtension
                            } else {
                                newFilePath
                            }
                            existFilePath = newSaveName
                            // 增加可能文件是否已存在的判断
                            val existFile = File(existFilePath)
                            val mainExistFile = File(newFilePath)
                            // The plain path is returned only when the numbered one is taken and it
                            // is free; e.g. with "a.txt" present the count is 1 and ".../a(1).txt"
                            // is returned, with only "a(1).txt" present ".../a.txt".
                            if (!existFile.exists() || mainExistFile.exists()) {
                                existFilePath = newSaveName
                            } else {
                                existFilePath = newFilePath
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        result.success(existFilePath)
                    }
                } else {
                    result.success("")
                }
            }

            "convertToJpg" -> {
                if (call.hasArgument("filePath")) {
                    val sourcePath = call.argument<CharSequence>("filePath")
                    // The handler is bound to the main looper so the reply can be posted back to
                    // the platform thread from the worker thread.
                    val handler = Handler(Looper.getMainLooper())
                    if (!sourcePath.isNullOrEmpty()) {
                        // Decoding and compressing happen on a new thread so the UI thread is not
                        // blocked by large images.
                        Thread {
                            var targetPath: String? = call.argument<String>("targetPath")
                            if (targetPath.isNullOrEmpty()) {
                                // Without a targetPath the output goes to the cache directory
                                // named by the current milliseconds, e.g.
                                // "<cache>/1700000000000.jpg".
                                targetPath = "${applicationContext?.cacheDir}/${System.currentTimeMillis()}.jpg"
                            }
                            // convert to JPEG from HEIC file
                            val outputPath: String? = convertHeicToJpg(call.argument<String>("filePath")!!, targetPath!!)
                            // post result on main thread
                            handler.post {
                                // A null path from convertHeicToJpg, meaning the conversion threw,
                                // becomes an "error" reply.
                                if (outputPath != null) {
                                    result.success(outputPath)
                                } else {
                                    result.error("error", "output path is null", null)
                                }
                            }
                        }.start()
                    } else {
                        result.error("illegalArgument", "filePath is null or Empty", null)
                    }
                } else {
                    result.error("illegalArgument", "filePath is null or Empty", null)
                }
            }

            // 开启贴耳息屏
            "screenAutoLock" -> {
                // 点击关闭
                if (call.arguments!! == false) {
                    releaseSleepLock()
                } else {
                    //先释放锁
                    releaseScreenLock()
                    // The earlier lock and listener are released first so repeated calls do not
                    // stack listeners or wake locks.
                    sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
                    sensorManager?.registerListener(
                        sensorListener,
                        sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                        SensorManager.SENSOR_DELAY_NORMAL
                    )
                    //获取wakeLock
                    val pm = getSystemService(POWER_SERVICE) as PowerManager
                    // The proximity screen-off lock is only created when the device supports that
                    // level; otherwise only a log line is written.
                    if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                        wakeLock =
                            pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "iCom:sleepScreen")
                        // The lock times out by itself after 80000 ms, i.e. 80 seconds, even if it
                        // is never released.
                        wakeLock?.acquire(80000L)
                    } else {
                        Log.d("iCom:sleepScreen", "No WakeLockLevelSupported")
                    }
                }
                result.success("")
            }

        }
    }

    /**
     * 释放息屏控制
     */
    private fun releaseScreenLock() {
        // Releases the lock only if it is still held, then clears the field; the listener is
        // unregistered through the stored manager.
        if (wakeLock != null) {
            if (wakeLock!!.isHeld) {
                wakeLock?.release()
            }
            wakeLock = null
        }
        if (sensorManager != null) {
            sensorManager?.unregisterListener(sensorListener)
            sensorManager = null
        }
    }

    //主要是来释放唤醒锁和解绑传感器
    private fun releaseSleepLock() {
        // Same release as releaseScreenLock but unconditional on the fields being set, plus a log
        // line; onDestroy and the "false" branch of screenAutoLock use it.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
        sensorManager?.unregisterListener(sensorListener)
        wakeLock = null
        sensorManager = null
        Log.d("iCom:sleepScreen", "释放贴耳息屏")
    }

    /**  HEIC 转 JPG */
    private fun convertHeicToJpg(inputPath: String, outputPath: String): String? {
        // Decodes the file, applies its EXIF rotation and writes a JPEG at quality 100; any
        // exception is logged and turns into a null return.
        try {
            // open converted bitmap
            var bitmap = BitmapFactory.decodeFile(inputPath)
            // get photo orientation
            val orientation = readExifRotation(inputPath)
            // rotate if needed
            if (orientation != 0) {
                // A non-zero angle replaces the decoded bitmap with a rotated copy before
                // compression.
                bitmap = rotateBitmap(orientation.toFloat(), bitmap)
            }
            val output = File(outputPath)
            output.createNewFile()
            val out = FileOutputStream(output)
            // The bitmap is compressed straight into the output file, and the path of that file is
            // returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
            return output.path
        } catch (e: Exception) {
            Log.d("HeicToJpg", "error $e")
            return null
        }
    }

    // Returns 1 for English, 2 for Traditional Chinese script, 0 for other Chinese, and 1 for
    // everything else.
    private fun getLanguageCode(locale: Locale): Int {
        return when {
            locale.language == "en" -> 1
            // The script check comes before the zh check, so a locale like zh-Hant-TW gives 2
            // rather than 0.
            locale.script == "Hant" -> 2
            locale.language == "cn" || locale.language == "zh" -> 0
            else -> 1
        }
    }

    /** 返回旋转角度 */
    private fun readExifRotation(filePath: String): Int {
        try {
            val exif = ExifInterface(filePath)
            // A missing orientation tag defaults to 1, which falls to the else branch and gives 0;
            // only the three rotate constants give 90, 180 or 270.
            when (val orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> return 90
                ExifInterface.ORIENTATION_ROTATE_180 -> return 180
                ExifInterface.ORIENTATION_ROTATE_270 -> return 270
                else -> return 0
            }
        } catch (e: Exception) {
            Log.d("HeicToJpg/getOrientation", "error $e")
            return 0
        }
    }

    /** 根据原图和变换矩阵 角度 创建新图 */
    private fun rotateBitmap(angle: Float, bitmap: Bitmap): Bitmap {
        // postRotate builds a matrix rotating by the EXIF angle, e.g. 90 for
        // ORIENTATION_ROTATE_90.
        val matrix = Matrix().apply { postRotate(angle) }
        // createBitmap applies the matrix to the full source with filtering on; for 90 or 270 the
        // new bitmap has width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
