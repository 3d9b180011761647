package com.braririo.app.data

/** 삭제 처리 식별자와 영수 토큰. 문자열 표현에는 값을 노출하지 않습니다. */
class DeletionProof(
    val operationId: String,
    internal val receiptToken: String
) {
    /**
     * Both need URL-safe characters only: id 16–128 long, token 20–512; empty fails.
     */
    fun valid(): Boolean =
        operationId.matches(Regex("[A-Za-z0-9_-]{16,128}")) &&
            receiptToken.matches(Regex("[A-Za-z0-9_-]{20,512}"))

    override fun toString() = "DeletionProof"
}
