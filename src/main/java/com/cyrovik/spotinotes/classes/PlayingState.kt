/*
 * Lists whether a track is paused, playing or stopped.
 */
package com.cyrovik.spotinotes.classes

enum class PlayingState(){
    PAUSED,
    PLAYING,
    STOPPED
}
