package app.motion

import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener

/** Disparo do sensor de movimento significativo: anota a hora, avisa e rearma o sensor. */
class MotionTriggerListener(private val detector: MotionDetector) : TriggerEventListener() {
    override fun onTrigger(event: TriggerEvent?) {
        // O sensor e de disparo unico: ja nao esta armado.
        detector.armed = false
        detector.lastEventTime = System.currentTimeMillis()
        runCatching { detector.listener?.aoMover() }
        detector.arm()
    }
}
