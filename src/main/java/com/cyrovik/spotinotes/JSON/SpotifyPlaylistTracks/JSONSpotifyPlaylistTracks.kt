package com.cyrovik.spotinotes.JSON.SpotifyPlaylistTracks

import com.cyrovik.spotinotes.JSON.SpotifyTrackJSON

/**
 * Web API reply to GET playlists/{id}/tracks: one page of items and the playlist's total.
 */
class JSONSpotifyPlaylistTracks(val total: Int, val items: List<Item>) {
    class Item(val track: SpotifyTrackJSON)
}
