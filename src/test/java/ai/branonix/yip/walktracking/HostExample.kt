package ai.branonix.yip.walktracking

import android.app.AlarmManager
import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module

import java.io.File
import java.time.Instant

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBitmapFactory

// The start. Under Robolectric, the Android host, this plays the other hosts: Expo's module host
// creates the module that expo-module.config.json names and calls it line by line from the file
// -Dcalls=FILE; Android starts and stops WalkTrackingService and delivers step readings; a launcher
// shows two widgets, at 110x110 dp and at 220x110 dp. After each line it prints what each shows.
//   mvn -q test -Dtest=HostExample -Dcalls=examples/walk.txt
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    // As on a device, a file that doesn't decode gives no image.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val calls = File(System.getProperty("calls") ?: error("Name the calls file: -Dcalls=FILE"))
    val moduleClass = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules").getString(0)
    val module = (Class.forName(moduleClass).getDeclaredConstructor().newInstance() as Module)
      .apply { appContext = AppContext(application) }.definition()
    val sensors = shadowOf(application.getSystemService(SensorManager::class.java))
    val counter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build()
    sensors.addSensor(counter)
    val widgets = listOf(110f, 220f).associateBy { Launcher.place(application) }
    var service: ServiceController<WalkTrackingService>? = null

    for (line in calls.readLines().filter { it.isNotBlank() }) {
      val name = line.substringBefore(" ")
      val argument = line.substringAfter(" ", "").takeIf { it.isNotEmpty() }
      val result = runCatching {
        when {
          name == "steps" -> sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(counter, floatArrayOf(argument!!.toFloat())).setTimestamp(1).build()
          )
          argument == null -> module.call(name)
          argument.startsWith("@") -> module.call(name, File(calls.absoluteFile.parentFile, argument.drop(1)).readText())
          else -> module.call(name, argument)
        }
      }
      // Android starts the service that the module asked for and destroys the one that it stopped.
      shadowOf(application).nextStartedService?.let {
        service = (service ?: Robolectric.buildService(WalkTrackingService::class.java, it).create()).startCommand(0, 1)
      }
      shadowOf(application).nextStoppedService?.let { service?.destroy(); service = null }

      println("> $line")
      println("  result: " + result.fold({ it.takeIf { it != Unit } }, { "error: ${it.message}" }))
      val running = service?.get()?.let { shadowOf(it) }?.takeIf { !it.isStoppedBySelf && !it.isForegroundStopped }
      println("  service: " + (running?.lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)
        ?.let { "foreground, \"$it\"" } ?: "not running"))
      for ((widget, width) in widgets) {
        val view = Launcher.show(application, widget, width)
        println("  widget ${width.toInt()}x110: " + visible(view).joinToString(" "))
        val button = if (width > 110f) ", button: ${view.tap("yip_button")}" else ""
        println("    tap: ${view.tap("yip_widget_root")}$button")
      }
      val alarm = shadowOf(application.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
      println("  next redraw: " + (alarm?.let { Instant.ofEpochMilli(it.triggerAtTime) } ?: "none"))
    }
  }

  // The views that show, by id name, each text view with its text.
  private fun visible(view: View): List<String> {
    if (!view.shown()) return emptyList()
    val name = if (view.id == View.NO_ID) null else view.resources.getResourceEntryName(view.id)
    val own = listOfNotNull(name?.let { if (view is TextView) "$it=\"${view.text}\"" else it })
    return own + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visible(group.getChildAt(it)) } } ?: emptyList())
  }
}
