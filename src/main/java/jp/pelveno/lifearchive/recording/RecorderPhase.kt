/*
 * Lists the three mutually exclusive recorder phases: idle, recording, saving.
 */
package jp.pelveno.lifearchive.recording

enum class RecorderPhase { IDLE, RECORDING, SAVING }
