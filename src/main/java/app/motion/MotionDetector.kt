package app.motion

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import android.util.Log
import logging.Log2
import br.com.cymera.crianca.location.LocationForegroundService
import br.com.cymera.crianca.location.ServiceSupplier

// Detector de movimento baseado no sensor de movimento significativo, um sensor de disparo unico:
// depois de disparar, tem que ser rearmado. Se o aparelho nao tiver o sensor ou o sistema recusar
// o armamento, [armed] fica false e o app cai no teto por tempo.
class MotionDetector(service: LocationForegroundService) {
  /**
   * If the sensor service can't be obtained, the manager stays null and arm() does nothing, so
   * armed remains false.
   */
  private val sensorManager: SensorManager? = runCatching {
    service.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  }.getOrNull()
  private val motionSensor: Sensor? = sensorManager?.runCatching { getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) }?.getOrNull()
  private val triggerListener: TriggerEventListener = MotionTriggerListener(this)
  var listener: ServiceSupplier? = null

  var armed = false

  // @Volatile: acessada por mais de uma thread
  @Volatile var lastEventTime: Long = 0L

  // Arma o sensor de disparo unico, se ele existir e ainda nao estiver armado.
fun arm() {
    // Requesting again while armed is skipped, so one listener registration stays pending at a
    // time.
    if (motionSensor == null || sensorManager == null || armed) return
    // requestTriggerSensor reports refusal by returning false; a thrown error is logged and also
    // counts as not armed.
    armed = sensorManager.runCatching {
      requestTriggerSensor(triggerListener, motionSensor)
    }.getOrElse { erro ->
      Log2.v("nao consegui armar o sensor de movimento: ", erro.message, "GkMovimento")
      false
    }
    if (!armed) Log.w("GkMovimento", "sensor de movimento recusou o armamento — caindo no teto por tempo")
  }
}
