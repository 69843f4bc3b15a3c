/*
 * Lists three editing modes: adding, editing and saving.
 */
package com.cyrovik.spotinotes.classes

enum class EditState{
    ADD,
    EDIT,
    SAVE
}
