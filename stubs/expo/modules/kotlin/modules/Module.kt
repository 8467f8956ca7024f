// Stand-in for expo-modules-core's Module base class, which the Expo runtime on a phone loads.
// The host hands in the React context through appContext; it is null until then.
package expo.modules.kotlin.modules

import android.content.Context

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinition

  class AppContext {
    /**
     * Writable here; expo's reactContext is read-only.
     */
    var reactContext: Context? = null
  }
}
