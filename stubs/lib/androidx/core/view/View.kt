// Stand-in for androidx.core:core-ktx (View.isVisible), not the library: written from its callers.
@file:JvmName("ViewKt")

package androidx.core.view

import android.view.View

/** VISIBLE when true; GONE when set to false. */
inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
