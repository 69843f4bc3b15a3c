// Stand-in for the App Remote SDK (the music app on the phone, which the registry does not serve):
// only the members the app calls. Connecting always succeeds; the player is one shared state that
// play, pause and resume change and that a run may set as the phone's player would (PlayerApi.state).
package com.spotify.android.appremote.api

import android.content.Context
import com.spotify.protocol.client.CallResult
import com.spotify.protocol.client.Subscription
import com.spotify.protocol.types.Artist
import com.spotify.protocol.types.PlayerState
import com.spotify.protocol.types.Track

class SpotifyAppRemote private constructor() {
    val isConnected = true
    val playerApi = PlayerApi()

    companion object {
        @JvmStatic
        fun connect(context: Context, params: ConnectionParams, listener: Connector.ConnectionListener) {
            listener.onConnected(SpotifyAppRemote())
        }
    }
}

class ConnectionParams private constructor() {
    class Builder(clientId: String) {
        fun setRedirectUri(uri: String) = this
        fun build() = ConnectionParams()
    }
}

interface Connector {
    interface ConnectionListener {
        fun onConnected(appRemote: SpotifyAppRemote)
        fun onFailure(error: Throwable)
    }
}

class PlayerApi internal constructor() {
    /** Plays the item at the link; a new link starts with a track of that link and no name yet. */
    fun play(uri: String) {
        state = PlayerState(state.track?.takeIf { it.uri == uri } ?: Track(Artist(""), "", uri), false)
    }

    fun pause() {
        state = PlayerState(state.track, true)
    }

    fun resume() {
        state = PlayerState(state.track, false)
    }

    val playerState: CallResult<PlayerState>
        get() = CallResult(state)

    fun subscribeToPlayerState(): Subscription<PlayerState> = Subscription<PlayerState>().also {
        subscriptions.add(it)
        it.publish(state)
    }

    companion object {
        private val subscriptions = ArrayList<Subscription<PlayerState>>()

        /** What the phone's player holds; every subscription hears each change. */
        @JvmStatic
        var state = PlayerState(null, true)
            set(value) {
                field = value
                subscriptions.forEach { it.publish(value) }
            }
    }
}
