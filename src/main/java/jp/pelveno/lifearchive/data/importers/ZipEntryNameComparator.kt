package jp.pelveno.lifearchive.data.importers

import java.util.zip.ZipEntry

import kotlin.comparisons.compareValues

// Orders ZIP entries by their entry name.
internal val zipEntryNameComparator: Comparator<ZipEntry> =
    Comparator { a, b -> compareValues(a.name, b.name) }
