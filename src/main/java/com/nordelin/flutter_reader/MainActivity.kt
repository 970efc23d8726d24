/*
 * Hosts the Flutter UI and connects three method channels (listen_book_channel, app_channel and
 * server_channel) to native helpers for audio listening, storage permission, archive extraction,
 * file listing and two upload servers. onCreate runs its steps in a set order: utilities first,
 * then the listen manager with an audio-focus callback, analytics pre-init, channel registration,
 * handler attachment, and finally any incoming share intent. Shared files are copied into an
 * upload file and then either extracted or announced to Dart. Both server fields are created on
 * the first server call and are set back to null by the startup callback.
 */
package com.nordelin.flutter_reader

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.archive.ArchiveExtractor
import channel.ServerChannel
import channel.AppChannel
import channel.AppMethods
import channel.ListenChannel
import com.umeng.commonsdk.UMConfigure
import dev.darttools.flutter_android_volume_keydown.FlutterAndroidVolumeKeydownActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.server.UploadServer
import utils.AppContext
import utils.AppStartup
import utils.FileTypes
import utils.FileUtils
import utils.ListenManager
import utils.NetUtils
import utils.ThreadUtils
import utils.UmengConfig
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class MainActivity: FlutterAndroidVolumeKeydownActivity() {
    /**
     * Created by handleServerCall when null and reset by clearServers, so the next server call
     * builds a new instance.
     */
    private var bookServer:UploadServer ? =null
    private var fontServer:UploadServer ? =null
    private fun configChannels(){
        // Each channel wraps the engine's binary messenger, and the !! throws if no engine is
        // attached, so this must run after super.onCreate. Channel names must match the Dart side.
        ListenChannel.register(MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!,"listen_book_channel"))
        AppChannel.register(MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!,"app_channel"))
        ServerChannel.register(MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!,"server_channel"))
    }
    private fun configListeners(){
        // Handlers are attached through each channel's instance(), so configChannels must run
        // first.
        ListenChannel.instance().setMethodCallHandler { call, result ->
            handleListening(call,result)
        }
        AppChannel.instance().setMethodCallHandler { call, result ->
            handleAppCall(call,result)
        }
        ServerChannel.instance().setMethodCallHandler { call, result ->
            handleServerCall(call,result)
        }
    }
    private fun handleListening(call: MethodCall, result: MethodChannel.Result){
        // Both listening calls reply null after ListenManager returns. Any other method name is
        // reported as not implemented, which Dart receives as a MissingPluginException.
        when(call.method){
            "start_listening"->{
                ListenManager.start()
                result.success(null)
            }
            "stop_listening"->{
                ListenManager.stop()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    private fun handleAppCall(call: MethodCall, result: MethodChannel.Result){
        when(call.method){
            // Replies with an integer code: 1 when access is granted, -1 when write permission is
            // missing on API 23–29 (after asking Dart to show a message), and -2 when all-files
            // access is missing on API 30 and later.
            AppMethods.CHECK_PERMISSION-> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    for (permission in permissions) {
                        val check = ContextCompat.checkSelfPermission(this, permission)
                        if (check != PackageManager.PERMISSION_GRANTED) {
                            //这里,则代表用户拒绝有权限
                            ThreadUtils.run {
                                notifyPermissionDenied(result)
                            }
                        }else{//这里代表已经允许授权
                            result.success(1)
                        }
                    }

                }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    // From API 30 the check uses the all-files-access state instead of the legacy
                    // write permission.
                    if (Environment.isExternalStorageManager()) {//这里代表已获取全真文件访问权限
                        result.success(1)
                    } else { //这里代表未取得权限
                        result.success(-2)
                    }
                }
            }
            AppMethods.EXTRACT->{
                var path = call.arguments as String
                val extractor=ArchiveExtractor()
                // Extraction finishes before the reply, so Dart's await resolves only after
                // extractWithDefaults returns.
                extractor.extractWithDefaults(path)
                result.success(null)
            }
            AppMethods.INIT->{
                AppChannel.init(baseContext)
                result.success(null)
            }
            AppMethods.FILE_LIST->{
                // The reply is sent from the callback when FileUtils delivers the list, not
                // inline.
                FileUtils.fetchList {
                    list->replyWithList(result,list)
                }
            }
            AppMethods.RESET_FILES->{
                FileUtils.reset()
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }
    private fun replyWithList(result: MethodChannel.Result, fileList: ArrayList<*>) {
        result.success(fileList)
    }
    private fun notifyPermissionDenied(result: MethodChannel.Result) {
        // Asks Dart to show a message pointing the user to the settings page, then replies -1.
        AppChannel.instance().invokeMethod(AppMethods.SHOW_MESSAGE,"请前往设置页打开权限")
        result.success(-1)
    }
    private fun handleServerCall(call: MethodCall, result: MethodChannel.Result){
        // Both servers are created on the first call to this handler. The flag passed to create is
        // true for the font server and false for the book server.
        if (bookServer == null) {
            bookServer = UploadServer.create(false)
        }
        if (fontServer == null) {
            fontServer = UploadServer.create(true)
        }
        when(call.method){
            "start_book_server"->{
                println("打开书服务器")
                // The resource list string from Dart is stored on the book server before it is
                // started.
                val remote = call.arguments as String
                bookServer?.resourceList = remote
                // Both start helpers return an http URL on port 8080, built from the device's
                // local IP.
                val addr = startBookServer()
                result.success(addr)
            }
            "start_font_server"->{
                println("打开字体服务器")
                val addr = startFontServer()
                result.success(addr)
            }
            "stop_book_server"->{
                println("关闭书服务器")
                stopBookServer()
                // Each stop call replies true once stop returns.
                result.success(true)
            }
            "stop_font_server"->{
                println("关闭字体服务器")
                stopFontServer()
                result.success(true)
            }
            else->{
                result.notImplemented()
            }
        }
    }
    private fun configUmeng(){
        UmengConfig.prepare()
        // Pre-init runs only when the config is enabled and both the app key and the channel are
        // non-empty. Otherwise analytics is skipped without a message.
        if (UmengConfig.isEnabled()){
            val appKey = UmengConfig.appKey()
            val channel = UmengConfig.channel()
            if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(channel)) {
                //进行友盟初始化
                UMConfigure.preInit(this, appKey, channel)
                UMConfigure.setLogEnabled(true)
                println("友盟preInit成功")
            }
        }
    }
    @SuppressLint("Recycle")
    private fun handleShared(intent: Intent?){
        // A null argument means the call came from onCreate, so the launch intent is used.
        // onNewIntent passes the new intent instead.
        val inten = intent ?: this.intent
        val action = inten?.action
        val shareType = inten?.type
        val intentData = inten?.data//获取拷贝的文件的uri
        println("获取到其他应用的文件,type:${shareType},action:${action},intent:${inten},data:${intentData}")
        // Only ACTION_VIEW intents whose MIME type FileTypes supports are handled, and all others
        // are ignored.
        if (Intent.ACTION_VIEW == action //分享动作
            && shareType != null //分享文件类型
            && FileTypes.isSupported(shareType) //文件格式,不支持的直接跳过
            ) {
            println(intentData.toString())
            if (intentData != null) {
                // The content URI is queried for its display name. File(it).name keeps only the
                // last path segment, so a name such as a/b.epub becomes b.epub.
                val returnCursor = contentResolver.query(intentData, null, null, null, null)
                returnCursor?.moveToFirst()
                //这里设置为文件名称
                var index = returnCursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val fileName = returnCursor?.getString(index!!)?.let { File(it).name } //返回的文件名
                returnCursor?.close()

                try {
                    val outputFile = FileUtils.createUploadFile(fileName,false)
                    // Copies the stream in 1 KB chunks until read returns -1. Both streams are
                    // closed by use even if a write throws.
                    contentResolver.openInputStream(intentData).use { inputStream ->
                        FileOutputStream(outputFile).use { outputStream ->
                            var count: Int?
                            val bytes = ByteArray(1024)
                            while (true) {
                                count = inputStream?.read(bytes)
                                if (count == -1) {
                                    break
                                }
                                if (count != null) {
                                    outputStream.write(bytes, 0, count)
                                }
                            }
                        }
                    }
                    val canOpen= FileTypes.isDirectOpenType(shareType)
                    if (canOpen){
                        // When handling the launch intent (argument null) the open is delayed 2000
                        // ms, because the Flutter side has only just been set up. Intents
                        // delivered through onNewIntent run with 0 ms delay.
                        val delay=if (intent==null) 2000L else 0L
                        ThreadUtils.runDelayed({
                            openBookFile(outputFile)
                        },delay)
                    }else {
                        // Types that cannot be opened directly may instead be announced to Dart,
                        // with a 1000 ms delay on the launch intent. Any other type is only
                        // copied.
                        if (FileTypes.isNotifyOpenType(shareType)) {
                            val delay=if (intent==null) 1000L else 0L
                            ThreadUtils.runDelayed({
                                notifyOpenBook(outputFile)
                            },delay)
                        }
                    }
                    println("目标文件路径:${outputFile.path}")
                } catch (e: FileNotFoundException) {
                    println("FileNotFoundException")
                    e.printStackTrace()
                } catch (e: IOException) {
                    println("IOException")
                    e.printStackTrace()
                }
            }
        }
    }
        //打开书籍
    private fun openBookFile(outputFile: File){
        // Opening a book means extracting the copied file with default settings, the same path the
        // EXTRACT call uses.
        val extractor=ArchiveExtractor()
        extractor.extractWithDefaults(outputFile.path)
    }
    private fun notifyOpenBook(outputFile: File){
        // Sends the copied file's path to Dart under open_book_from_other_apps.
        AppChannel.instance().invokeMethod("open_book_from_other_apps",outputFile.path)
    }
    private fun initUtils(){
        AppContext.init(baseContext)
        FileUtils.init(baseContext)
        UmengConfig.init(baseContext)
        // The startup callback drops both server references so the next server call creates fresh
        // instances.
        AppStartup.init(baseContext){
            clearServers()
        }
    }
    private fun clearServers(){//清空服务器引用
        if (bookServer != null) {
            bookServer=null
        }
        if (fontServer != null) {
            fontServer=null
        }
    }
    private fun handleFocusChange(i:Int){
        // Transient and permanent focus loss both send cancel_by_system to Dart, and regaining
        // focus sends toggle. Any other focus code is ignored.
        when(i){
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT->{
                println("短暂失去焦点")
                ListenChannel.instance().invokeMethod("cancel_by_system",null)
            }
            AudioManager.AUDIOFOCUS_LOSS->{
                println("永久失去焦点")
                ListenChannel.instance().invokeMethod("cancel_by_system",null)
            }
            AudioManager.AUDIOFOCUS_GAIN->{
                println("重新获取焦点")
                ListenChannel.instance().invokeMethod("toggle",null)
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Utilities are set up before the listen manager and analytics use them. The shared intent
        // is handled last so AppChannel is already registered when notifyOpenBook runs.
        initUtils()
        ListenManager.init(baseContext){
            i->handleFocusChange(i)
        }
        configUmeng()
        configChannels()
        configListeners()
        handleShared(null)
    }
    override fun onNewIntent(intent: Intent) {
        // Intents sent to an already running activity are handled like the launch intent, but
        // without the delay.
        handleShared(intent)
    }
    private fun startBookServer():String{
        // If the server is null, start is skipped, but the URL is still built and returned.
        bookServer?.start()
        val localIp = NetUtils.localIp(AppContext.get())
        return "http://${localIp}:8080"
    }
    private fun startFontServer():String{
        fontServer?.start()
        val localIp = NetUtils.localIp(AppContext.get())
        return "http://${localIp}:8080"
    }
    private fun stopBookServer(){
        bookServer?.stop()
    }
    private fun stopFontServer(){
        fontServer?.stop()
    }
}
