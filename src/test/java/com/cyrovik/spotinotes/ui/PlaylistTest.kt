/*
 * Tests the playlist screen, reached by signing in, choosing the playlists tab and tapping a
 * playlist by title. The first test loads tracks in pages (100, then 150 after scrolling to the
 * last row) and opens a track's note with its link, name and artist. It then opens the playlist's
 * link and plays it through the stubbed `PlayerApi`. The other tests cover a track with no cover,
 * a load that fails because the server was stopped, and an empty playlist.
 */
package com.cyrovik.spotinotes.ui

import android.content.Intent
import android.view.View
import android.widget.ListView

import com.cyrovik.spotinotes.AppTest
import com.cyrovik.spotinotes.NoteActivity
import com.cyrovik.spotinotes.R
import com.cyrovik.spotinotes.ui.playlist.PlaylistScrollingActivity
import com.cyrovik.spotinotes.ui.playlist.TracksItemList
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.spotify.android.appremote.api.PlayerApi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class PlaylistTest : AppTest() {
    /** Signs in, opens the playlists tab and taps the playlist of that name. */
    private fun openPlaylist(name: String): PlaylistScrollingActivity {
        val main = signIn()
        main.findViewById<BottomNavigationView>(R.id.main_nav).selectedItemId = R.id.nav_playlists
        // The test server's data gives three playlists; the list is read only once all of them are
        // in.
        waitFor { main.findViewById<ListView>(R.id.playlists_list)?.adapter?.count == 3 }
        val playlists = main.findViewById<ListView>(R.id.playlists_list)
        // `first` throws if no playlist has that title, which fails the test.
        val position = (0 until 3).first { (playlists.adapter.getItem(it) as TracksItemList).title == name }
        shadowOf(playlists).performItemClick(position)
        // Robolectric only records the started intent, so the playlist activity is built from it
        // by hand.
        return Robolectric.buildActivity(PlaylistScrollingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun showsAPlaylistPageByPageAndOpensATrackNote() {
        val playlist = openPlaylist("Everything on Repeat")
        assertEquals("spotify:playlist:1xRk2GxBkUCnXHSRgJYhLc", playlist.playlistlink)
        val tracks = playlist.findViewById<ListView>(R.id.playlist_tracklist)
        // The list hears of a page in the same step that adds it.
        waitFor(0) { tracks.adapter.count == 100 }
        // The first page holds 100 rows.
        assertEquals(100, tracks.count)
        // The cover image arrives after the rows.
        waitFor { playlist.playlistimagebitmap != null }
        val first = tracks.adapter.getItem(0) as TracksItemList
        assertEquals("Morning Light", first.title)
        assertEquals("The Quiet Hours", first.info)
        assertNotNull(first.icon)

        // Selecting the last loaded row asks for the next page; the server answers offset 100 with
        // the tracks left after dropping the first 100, so the count reaches 150.
        tracks.setSelection(99)
        waitFor { tracks.adapter.count == 150 }

        // Row 1's link, name and artist are passed to `NoteActivity` as extras.
        shadowOf(tracks).performItemClick(1)
        val note = shadowOf(playlist).nextStartedActivityForResult.intent
        assertEquals(NoteActivity::class.java.name, note.component?.className)
        assertEquals("spotify:track:7ouMYWpwJ422jRcDASZB7P", note.getStringExtra("notelink"))
        assertEquals("Harbour Lights", note.getStringExtra("trackname"))
        assertEquals("Sea Glass", note.getStringExtra("trackauthor"))

        // Calls the menu handler directly with a fake item, no menu being shown.
        playlist.onOptionsItemSelected(RoboMenuItem(R.id.menu_openinspotify))
        assertEquals("spotify:playlist:1xRk2GxBkUCnXHSRgJYhLc", shadowOf(playlist).nextStartedActivity.dataString)

        // The stub's `play` with a link it doesn't hold starts a track whose uri is that link and
        // unpaused, so the wait below ends once the button has played the playlist.
        playlist.findViewById<FloatingActionButton>(R.id.fab).performClick()
        waitFor { PlayerApi.state.track?.uri == "spotify:playlist:1xRk2GxBkUCnXHSRgJYhLc" }
        assertFalse(PlayerApi.state.isPaused)
    }

    @Test
    fun showsATrackWithNoCoverAndEndsALoadWhoseRequestFails() {
        val playlist = openPlaylist("Road Trip")
        val tracks = playlist.findViewById<ListView>(R.id.playlist_tracklist)
        waitFor { tracks.adapter.count == 5 }
        // The fifth track has no image in the server data, so its row has no icon.
        assertNull((tracks.adapter.getItem(4) as TracksItemList).icon)

        // With the server down, every request of the new activity fails.
        server.stop()
        // Built straight from an intent carrying the "PlaylistLink" extra, the one input the
        // screen needs.
        val failed = Robolectric.buildActivity(PlaylistScrollingActivity::class.java,
            Intent(context, PlaylistScrollingActivity::class.java).putExtra("PlaylistLink", playlist.playlistlink)).setup().get()
        waitFor { failed.loadcomplete && failed.findViewById<View>(R.id.Tracklist_PBLoader).visibility == View.INVISIBLE }
    }

    @Test
    fun saysSoWhenAPlaylistHasNoItems() {
        val playlist = openPlaylist("Empty for Now")
        // A total of 0 must show the no-items message.
        waitFor { playlist.totaltracks == 0 && playlist.findViewById<View>(R.id.Tracklist_noitemsMessage).visibility == View.VISIBLE }
        // With nothing to play, the play button is disabled.
        assertFalse(playlist.findViewById<View>(R.id.fab).isEnabled)
    }
}
