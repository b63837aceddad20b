/*
 * UNKNOWN until refreshStorageStatus runs, then unset, reachable or lost.
 */
package jp.pelveno.lifearchive

enum class StorageStatus { UNKNOWN, NOT_CONFIGURED, OK, LOST }
