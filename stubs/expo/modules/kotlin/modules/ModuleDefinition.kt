// Stand-in for expo-modules-core's ModuleDefinition builder, which the Expo runtime on a phone uses
// to expose a module to JS. It keeps each function under its JS name, and call() lets a host invoke
// one with JS values (numbers as Double, null for a missing string), as the runtime would.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    // Unlike expo, no argument count check or conversion.
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, P4, R> Function(name: String, body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
  }

  // The function's result is the value that it resolves its Promise with.
  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    // Runs body at once; a resolve after body returns is lost, unlike expo's later-settling
    // promise.
    functions[name] = {
      var resolved: Any? = null
      body(Promise { resolved = it })
      resolved
    }
  }

  fun call(name: String, vararg args: Any?): Any? {
    val function = functions[name] ?: throw IllegalArgumentException("no function $name")
    return function(args.toList())
  }
}
