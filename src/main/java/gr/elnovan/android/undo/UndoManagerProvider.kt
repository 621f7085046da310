/*
 * Exposes the UndoManager that a screen's undoable widgets register with.
 */
package gr.elnovan.android.undo

interface UndoManagerProvider {
  val undoManager: UndoManager
}
