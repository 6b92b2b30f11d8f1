// Stands in for Expo's module host (expo-modules-core), which is no Maven artifact and needs a whole
// React Native app. Written from YipWalkTrackingModule's calls alone: a module names itself and its
// functions in definition(), and the host calls each function by name with its arguments, as
// JavaScript does, and gets the body's result.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  lateinit var name: String
    private set
  private val functions = mutableMapOf<String, Function<Any?>>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  // A body takes no argument or one: kotlin.Function takes both shapes of lambda.
  fun AsyncFunction(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  fun Function(name: String, body: Function<Any?>) {
    functions[name] = body
  }

  @Suppress("UNCHECKED_CAST")
  fun call(name: String, vararg args: Any?): Any? =
    when (val body = functions[name] ?: throw IllegalArgumentException("No function $name")) {
      is Function0<*> -> body()
      else -> (body as (Any?) -> Any?)(args.single())
    }
}
