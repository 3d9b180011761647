/*
 * Carries the list of legal documents that LegalCatalog.replace installs.
 */
package com.braririo.app.data

data class LegalPayload(val docs: List<LegalDoc>)
