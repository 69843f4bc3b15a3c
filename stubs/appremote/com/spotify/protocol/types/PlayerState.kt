// Stand-in for the App Remote SDK's player types (see SpotifyAppRemote.kt).
package com.spotify.protocol.types

class Artist(@JvmField val name: String)

class Track(@JvmField val artist: Artist, @JvmField val name: String, @JvmField val uri: String)

class PlayerState(@JvmField val track: Track?, @JvmField val isPaused: Boolean)
