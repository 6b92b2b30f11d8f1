package ai.branonix.yip.walktracking

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder

import org.json.JSONObject

// Keeps a stored walk in the foreground and counts its steps. The step counter reports the steps
// since boot, so the first reading is the base: each reading stores the count that the session held
// at the first reading plus the steps since it, and a restarted service goes on counting the same
// walk.
class WalkTrackingService : Service(), SensorEventListener {
  private var baseReading: Float? = null
  private var baseCount = 0

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (WalkSessionStore.getSession(this) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    startForeground(NOTIFICATION_ID, notification())
    val sensors = getSystemService(SensorManager::class.java)
    sensors?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
      ?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    return START_STICKY
  }

  override fun onSensorChanged(event: SensorEvent) {
    val reading = event.values[0]
    val base = baseReading ?: reading.also {
      baseReading = it
      baseCount = WalkSessionStore.getSession(this)?.let { session -> JSONObject(session).optInt("stepCount") } ?: 0
    }
    WalkSessionStore.saveStepCount(this, baseCount + (reading - base).toInt())
    YipWalkWidgetProvider.updateAll(this)
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  override fun onDestroy() {
    getSystemService(SensorManager::class.java)?.unregisterListener(this)
    super.onDestroy()
  }

  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Walks", NotificationManager.IMPORTANCE_LOW)
      )
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    return builder
      .setContentTitle("Walking")
      .setSmallIcon(resources.getIdentifier("yip_widget_icon_walk", "drawable", packageName))
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "yip_walk"
    private const val NOTIFICATION_ID = 1
  }
}
