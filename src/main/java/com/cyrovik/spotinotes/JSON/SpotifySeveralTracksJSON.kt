package com.cyrovik.spotinotes.JSON

/**
 * Web API reply to GET tracks?ids=…; a track, its artists, album and cover images as the app reads them.
 */
class SpotifySeveralTracksJSON(val tracks: List<SpotifyTrackJSON>)

class SpotifyTrackJSON(val name: String, val uri: String, val artists: List<SpotifyArtistJSON>, val album: SpotifyAlbumJSON)

class SpotifyArtistJSON(val name: String)

class SpotifyAlbumJSON(val images: List<SpotifyImageJSON>)

class SpotifyImageJSON(val url: String)
