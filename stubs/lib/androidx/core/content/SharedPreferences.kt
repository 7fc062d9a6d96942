// Stand-in for androidx.core:core-ktx (SharedPreferences.edit), not the library: written from its
// callers.
@file:JvmName("SharedPreferencesKt")

package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on an editor, then applies it. */
inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    action(editor)
    // Always apply; the library's commit = true choice is absent.
    editor.apply()
}
