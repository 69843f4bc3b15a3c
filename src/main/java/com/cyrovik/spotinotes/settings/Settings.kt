/*
 * Declares the empty Settings singleton object, which holds no state.
 */
package com.cyrovik.spotinotes.settings

object Settings {
}
