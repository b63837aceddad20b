/*
 * Route strings for navigation, with builders that fill in the placeholders of the parameterized
 * routes.
 */
package jp.pelveno.lifearchive.ui.navigation

/** Navigation route constants and small helpers. */
object Routes {
    const val HOME = "home"
    const val RECORDS = "records"
    const val RECORDER = "recorder"
    const val SETTINGS = "settings"
    const val SETUP = "setup"

    const val EDITOR = "editor?id={id}"
    /**
     * A null id yields a bare "editor", which leaves the optional id query argument unset.
     */
    fun editor(id: String? = null): String = if (id == null) "editor" else "editor?id=$id"

    const val DETAIL = "record/{id}"
    fun detail(id: String): String = "record/$id"

    const val IMPORT = "import"
}
