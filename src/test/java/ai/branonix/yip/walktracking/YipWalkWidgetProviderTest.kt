/*
 * Renders YipWalkWidgetProvider's widget through the test Launcher and checks what shows at the
 * small and medium widths. Each test stores a session or a snapshot in WalkSessionStore, calls
 * updateAll and reads views back by id name, where text gives null for a hidden view. A snapshot
 * holds an appearance, one copy or a timeline of timed copies, and optional portraits keyed by pet
 * id.
 */
package ai.branonix.yip.walktracking

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class YipWalkWidgetProviderTest {
  private val application = RuntimeEnvironment.getApplication()
  private val widget = Launcher.place(application)

  private fun snapshot(json: String?) {
    // With null the stored snapshot stays as it is and only the redraw runs.
    if (json != null) WalkSessionStore.saveWidgetSnapshot(application, json)
    YipWalkWidgetProvider.updateAll(application)
  }

  private fun small() = Launcher.show(application, widget, 110f)

  private fun medium() = Launcher.show(application, widget, 220f)

  private val rows = """[{"petId": "rex", "name": "Rex", "task": "Feed", "whenShort": "6 pm"},
    {"petId": "bo", "name": "Bo", "task": "Walk", "whenShort": "7 pm"}]"""
  private val pets = """{"kind": "pets", "rows": $rows}"""

  @Test
  fun showsTheLiveEntryOrTheEmptyCard() {
    // A missing snapshot and one that fails to parse must both fall back to the same empty card.
    for (missingOrUnreadable in listOf(null, "{")) {
      snapshot(missingOrUnreadable)
      assertEquals(listOf("Yip", "Add your first pet"), listOf("yip_title", "yip_task").map { small().text(it) })
      // The appearance "system" follows the device, here in day mode.
      assertEquals(Color.parseColor("#102A43"), (small().find("yip_title") as TextView).currentTextColor)
    }

    // Of entries at 1 ms, 2 ms and one far ahead, the card shows the latest whose atMs has passed,
    // Dinner time, not Earlier.
    snapshot("""{"appearance": "light", "timeline": [
      {"atMs": 1, "copy": {"kind": "pets", "title": "Earlier"}},
      {"atMs": 2, "copy": {"kind": "pets", "title": "Dinner time", "task": "Feed Rex", "when": "Now",
        "tone": "urgent", "offline": true, "rows": $rows}},
      {"atMs": 4102444800000, "copy": {"kind": "pets", "title": "Tomorrow"}}]}""")

    assertEquals(listOf("Dinner time", "Feed Rex", "Now"), listOf("yip_title", "yip_task", "yip_when").map { small().text(it) })
    assertEquals(Color.parseColor("#B4232D"), (small().find("yip_when") as TextView).currentTextColor)
    assertTrue(small().find("yip_offline").shown())
    assertFalse(medium().find("yip_hero").shown())
    // The two rows fill indices 0 and 1; index 2 has no pet, so its name view is hidden and text
    // gives null.
    assertEquals(listOf("Rex", "7 pm", null), listOf("yip_row_name_0", "yip_row_time_1", "yip_row_name_2").map { medium().text(it) })
  }

  @Test
  fun aStoredWalkGivesWalkMode() {
    WalkSessionStore.saveSession(application, "walk-1")
    // The stored count 1234 shows grouped as 1,234 in the walk line.
    WalkSessionStore.saveStepCount(application, 1234)
    snapshot("""{"appearance": "dark", "copy": $pets}""")

    assertEquals("Walking", small().text("yip_walk_label"))
    assertEquals(Color.parseColor("#8CB2FF"), (small().find("yip_walk_label") as TextView).currentTextColor)
    assertEquals("Your pets · 1,234 steps", small().text("yip_walk_names"))
    assertNull(small().text("yip_title"))
    val timer = small().find("yip_timer") as Chronometer
    // The chronometer must be running with a base at or before now, so it counts up.
    assertTrue(ReflectionHelpers.getField(timer, "mStarted"))
    assertTrue(timer.base <= SystemClock.elapsedRealtime())
    assertTrue(small().find("yip_slot_1").shown())
    assertTrue(medium().find("yip_hero").shown())
    assertEquals("Open", medium().text("yip_button_label"))
  }

  @Test
  fun portraitsShowTheirPhotoOrThePaw() {
    // Image data that doesn't decode then yields no bitmap, as on a device.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val photo = File("src/main/res/drawable/yip_widget_icon_walk.png").absoluteFile.toURI()
    snapshot("""{"copy": $pets, "portraits": {"rex": "$photo", "bo": "file:///missing/bo.png"}}""")

    assertTrue((medium().find("yip_row_photo_0") as ImageView).drawable is BitmapDrawable)
    assertFalse(medium().find("yip_row_paw_0").shown())
    // Rex's photo decodes, so its paw hides; Bo's file does not exist, so Bo's row shows the paw
    // instead.
    assertTrue(medium().find("yip_row_paw_1").shown())
  }

  @Test
  fun tapsOpenTheDeepLinkForTheKind() {
    val today = "today"
    val startWalk = "start-walk"
    fun icon() = ReflectionHelpers.getField<Int>(medium().find("yip_button_icon"), "mResource")
    fun drawable(name: String) = application.resources.getIdentifier(name, "drawable", application.packageName)

    snapshot(null)
    // With no snapshot both the widget and its button open the today deep link, and the button
    // shows the add icon.
    assertEquals(listOf(today, today), listOf(small().tap("yip_widget_root"), medium().tap("yip_button")).map { it?.host })
    assertEquals(drawable("yip_widget_icon_add"), icon())

    snapshot("""{"copy": $pets}""")
    assertEquals(listOf(today, startWalk), listOf(small().tap("yip_widget_root"), medium().tap("yip_button")).map { it?.host })
    assertEquals(drawable("yip_widget_icon_walk"), icon())

    WalkSessionStore.saveSession(application, "walk-1")
    snapshot(null)
    // A stored walk sends a tap on the small widget to start-walk, while a tap on the medium
    // widget's root still opens today.
    assertEquals(listOf(startWalk, today), listOf(small().tap("yip_widget_root"), medium().tap("yip_widget_root")).map { it?.host })
  }

  @Test
  fun redrawsAtTheNextMomentAndOnResize() {
    val alarms = shadowOf(application.getSystemService(AlarmManager::class.java))
    snapshot("""{"timeline": [{"atMs": 1, "copy": {"title": "Now"}}, {"atMs": 4102444800000, "copy": {"title": "Later"}}]}""")
    // Only the future entry is scheduled as the next redraw; the past one at 1 ms is not.
    assertEquals(listOf(4102444800000), alarms.scheduledAlarms.map { it.triggerAtTime })

    snapshot("""{"timeline": [{"atMs": 1, "copy": {"title": "Now"}}]}""")
    // With no future entry left, the earlier alarm is cancelled.
    assertEquals(emptyList<Long>(), alarms.scheduledAlarms.map { it.triggerAtTime })

    WalkSessionStore.saveWidgetSnapshot(application, """{"copy": {"title": "Resized"}}""")
    // Changing the widget's options triggers a redraw that picks up the newly stored snapshot
    // without updateAll.
    AppWidgetManager.getInstance(application).updateAppWidgetOptions(widget, Bundle())
    assertEquals("Resized", small().text("yip_title"))
  }
}
