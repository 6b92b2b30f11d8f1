/*
 * Drives WalkTrackingService under Robolectric as a device would: the module's start call stores a
 * walk and asks for the service, the test builds that service from the started intent, feeds
 * step-counter readings through the shadow sensor manager, and reads the count back through the
 * module and a placed widget. A second test starts the service with nothing stored and checks that
 * it stops itself.
 */
package ai.branonix.yip.walktracking

import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager

import expo.modules.kotlin.modules.AppContext

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class WalkTrackingServiceTest {
  private val application = RuntimeEnvironment.getApplication()

  @Test
  fun countsTheWalksStepsInTheForeground() {
    val sensors = shadowOf(application.getSystemService(SensorManager::class.java))
    val counter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build()
    sensors.addSensor(counter)
    val widget = Launcher.place(application)
    val module = YipWalkTrackingModule().apply { appContext = AppContext(application) }.definition()
    module.call("start", "walk-1")

    val controller = Robolectric.buildService(WalkTrackingService::class.java, shadowOf(application).nextStartedService)
      .create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertEquals("Walking", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

    // The first reading, 1000, becomes the base along with the stored count 0, so the second
    // reading stores 0 + (1234 - 1000) = 234.
    for (steps in floatArrayOf(1000f, 1234f)) {
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(steps)).setTimestamp(1).build())
    }
    assertEquals(234, JSONObject(module.call("getActive") as String).getInt("stepCount"))
    assertEquals("Your pets · 234 steps", Launcher.show(application, widget, 110f).text("yip_walk_names"))

    controller.destroy()
    // onDestroy must unregister, or a destroyed service would go on receiving readings.
    assertFalse(sensors.hasListener(controller.get()))
  }

  @Test
  fun stopsItselfWithNoWalkStored() {
    val service = Robolectric.buildService(WalkTrackingService::class.java).create().startCommand(0, 1).get()

    assertTrue(shadowOf(service).isStoppedBySelf)
  }
}
