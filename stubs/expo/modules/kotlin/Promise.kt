// Stand-in for expo-modules-core's Promise, which the Expo runtime on a phone hands to an
// AsyncFunction. Only what this module calls is here.
package expo.modules.kotlin

/**
 * Lacks expo's reject.
 */
fun interface Promise {
  fun resolve(value: Any?)
}
