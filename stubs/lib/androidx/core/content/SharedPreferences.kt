// Stand-in for androidx.core:core-ktx (SharedPreferences.edit), not the library: written from its
// callers.
@file:JvmName("SharedPreferencesKt")

package androidx.core.content

import android.content.SharedPreferences

/** Runs [action] on an editor, then commits it when [commit] is true and applies it otherwise. */
inline fun SharedPreferences.edit(
    commit: Boolean = false,
    action: SharedPreferences.Editor.() -> Unit
) {
    val editor = edit()
    action(editor)
    if (commit) editor.commit() else editor.apply()
}
