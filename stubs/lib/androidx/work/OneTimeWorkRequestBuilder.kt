// Stand-in for androidx.work:work-runtime-ktx, not the library: the reified builder function.
@file:JvmName("OneTimeWorkRequestKt")

package androidx.work

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
