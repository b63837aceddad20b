/*
 * Returns null for any item, so no item gets a content type.
 */
package jp.pelveno.lifearchive.ui.home

// Gives no content type for any item.
object NullContentTypeLambda : Function1<Any?, Nothing?> {
  override operator fun invoke(it: Any?): Nothing? {
    return null
  }
}
