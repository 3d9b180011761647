/*
 * A process-wide list of legal documents: replace installs it, and doc looks up an entry by id.
 */
package com.braririo.app.data

/** 法务协议正文目录；找不到或正文为空时使用调用方给出的后备内容。 */
object LegalCatalog {
    @Volatile private var docs: List<LegalDoc> = emptyList()

    fun replace(payload: LegalPayload) {
        // An empty payload keeps the previous list.
        if (payload.docs.isNotEmpty()) docs = payload.docs
    }

    fun doc(id: String, fallbackTitle: String, fallbackBody: String): LegalDoc =
        docs.firstOrNull { it.id == id }?.takeIf { it.body.isNotBlank() }
            ?: LegalDoc(id, fallbackTitle, fallbackBody)
}
