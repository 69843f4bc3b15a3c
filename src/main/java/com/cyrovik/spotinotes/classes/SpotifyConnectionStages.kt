/*
 * Lists the three stages of a Spotify connection: connected, connecting and disconnected.
 */
package com.cyrovik.spotinotes.classes

enum class SpotifyConnectionStages{
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
