/*
 * Returns null for every argument, including null, whatever the item's type.
 */
package jp.pelveno.lifearchive.ui.home

// Gives no key for any item.
object NullKeyLambda : Function1<Any?, Nothing?> {
  override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
