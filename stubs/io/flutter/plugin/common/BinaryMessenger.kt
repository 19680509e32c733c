// Stand-in for Flutter's BinaryMessenger: it joins each channel name to its handler, and send plays the
// Dart side: it makes one call on a channel and gives back the Reply, which the handler may answer later.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Flutter's send takes an encoded ByteBuffer and a callback, but this one takes the method and
     * arguments and returns a Reply.
     */
    fun send(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What the Dart side gets back: a value, notImplemented, or nothing yet. Like Flutter's, it takes one reply. */
    class Reply : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set

        override fun success(result: Any?) = answer(result)

        override fun notImplemented() = answer("notImplemented")

        private fun answer(result: Any?) {
            check(!answered) { "Reply already submitted" }
            value = result
            answered = true
        }

        override fun toString() = if (answered) value.toString() else "(no reply yet)"
    }
}
