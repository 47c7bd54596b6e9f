// Stands in for Flutter's engine, which can't run here: method channels over one messenger that routes
// the Flutter side's calls to the app's handlers, and the app's calls to the Flutter side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Hears each call that the app makes on a channel: channel name, method, arguments. */
    var flutterSide: ((String, String, Any?) -> Unit)? = null

    /** The Flutter side calls [method] on [channel]; the app's handler for it replies to [reply]. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) { messenger.handlers[name] = handler }

    fun invokeMethod(method: String, arguments: Any?) { messenger.flutterSide?.invoke(name, method, arguments) }
}
