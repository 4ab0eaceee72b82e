package com.briretia.paylater.widget

/** A list item with motion that runs only while it is active (on screen, page started). */
interface Activatable {
    fun activate()

    fun deactivate()
}
