// Stand-in for the App Remote SDK's call results and subscriptions (see SpotifyAppRemote.kt).
package com.spotify.protocol.client

class CallResult<T>(private val result: T) {
    fun interface ResultCallback<T> {
        fun onResult(data: T)
    }

    /**
     * Calls back at once here; the SDK answers asynchronously, over its connection.
     */
    fun setResultCallback(callback: ResultCallback<T>) = apply { callback.onResult(result) }
}

class Subscription<T> {
    fun interface EventCallback<T> {
        fun onEvent(data: T)
    }

    private var callback: EventCallback<T>? = null
    private var last: T? = null

    fun setEventCallback(callback: EventCallback<T>) = apply {
        this.callback = callback
        last?.let { callback.onEvent(it) }
    }

    fun publish(data: T) {
        last = data
        callback?.onEvent(data)
    }
}
