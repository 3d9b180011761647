/*
 * Bundles a saved account deletion request; toString prints only the class name, never its fields.
 */
package com.braririo.app.data

class SavedAccountDeletion(val userId: String, val proof: DeletionProof, val clearLegacy: Boolean, val confirmed: Boolean = false) { override fun toString() = "SavedAccountDeletion" }
