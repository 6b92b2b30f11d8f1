/*
 * Checks YipWalkTrackingModule's functions through the stub host's call by name: start stores a
 * walk and asks for WalkTrackingService, getActive returns the stored JSON, stop and discard clear
 * it and stop the service, and setWidgetSnapshot redraws placed widgets. Each call builds a fresh
 * module, so state passes between calls only through SharedPreferences, and started and stopped
 * services are read from the application's shadow queues.
 */
package ai.branonix.yip.walktracking

import android.content.Context

import expo.modules.kotlin.modules.AppContext

import java.time.Instant

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YipWalkTrackingModuleTest {
  private val application = RuntimeEnvironment.getApplication()

  /**
   * A null reactContext gives the module no Context, the case the last test covers.
   */
  private fun module(reactContext: Context? = application) =
    YipWalkTrackingModule().apply { appContext = AppContext(reactContext) }.definition()

  private fun startedService() = shadowOf(application).nextStartedService?.component?.className

  private fun stoppedService() = shadowOf(application).nextStoppedService?.component?.className

  @Test
  fun startStoresTheWalkAndStartsTheService() {
    val session = JSONObject(module().call("start", "walk-1") as String)

    assertEquals("walk-1", session.getString("sessionId"))
    assertNotNull(Instant.parse(session.getString("startedAt")))
    assertEquals(0, session.getInt("stepCount"))
    assertEquals(WalkTrackingService::class.java.name, startedService())
  }

  @Test
  fun getActiveGivesTheStoredWalk() {
    assertNull(module().call("getActive"))
    val started = module().call("start", "walk-1")

    assertEquals(started, module().call("getActive"))
  }

  @Test
  fun stopEndsOnlyTheWalkWithItsId() {
    val started = module().call("start", "walk-1")

    // An id that differs from the stored walk's returns the walk unchanged and leaves both the
    // walk and the service alone.
    assertEquals(started, module().call("stop", "walk-2"))
    assertEquals(started, module().call("getActive"))
    assertNull(stoppedService())

    assertEquals(started, module().call("stop", "walk-1"))
    assertEquals(WalkTrackingService::class.java.name, stoppedService())
    assertNull(module().call("getActive"))
    // Once the walk is cleared, stop finds no walk and returns null.
    assertNull(module().call("stop", "walk-1"))
  }

  @Test
  fun discardEndsTheWalk() {
    module().call("start", "walk-1")
    module().call("discard", "walk-1")

    assertNull(module().call("getActive"))
    assertEquals(WalkTrackingService::class.java.name, stoppedService())
  }

  @Test
  fun setWidgetSnapshotRedrawsTheWidget() {
    val widget = Launcher.place(application)
    module().call("setWidgetSnapshot", """{"copy": {"kind": "pets", "title": "Rex needs a walk"}}""")

    assertEquals("Rex needs a walk", Launcher.show(application, widget, 110f).text("yip_title"))
  }

  @Test
  fun withoutAReactContextNothingRuns() {
    val module = module(null)
    // getActive takes no argument, so its spread array is empty and the stub calls it as a
    // no-argument body.
    for ((name, args) in listOf("start" to arrayOf("walk-1"), "getActive" to arrayOf(), "stop" to arrayOf("walk-1"), "discard" to arrayOf("walk-1"))) {
      val error = assertThrows(IllegalStateException::class.java) { module.call(name, *args) }
      assertEquals("React context is unavailable", error.message)
    }
    // Without a context setWidgetSnapshot throws nothing, but it stores nothing either.
    module.call("setWidgetSnapshot", "{}")
    assertNull(WalkSessionStore.getWidgetSnapshot(application))
  }
}
