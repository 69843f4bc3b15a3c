package com.cyrovik.spotinotes.JSON

/**
 * Web API reply to GET me: the user's profile; product is the plan ("premium" or "free").
 */
class SpotifyUserJSON(val display_name: String?, val product: String?, val images: List<SpotifyImageJSON>)

/**
 * Web API reply to GET me/playlists.
 */
class SpotifyPlaylistsJSON(val items: List<SpotifyPlaylistJSON>)

class SpotifyPlaylistJSON(val name: String, val uri: String, val owner: SpotifyUserJSON, val images: List<SpotifyImageJSON>)
