package com.braririo.app.data

/** 삭제 요청에 쓰는 CSRF 헤더·쿠키 값. 문자열 표현에는 값을 노출하지 않습니다. */
class DeletionCsrf(
    internal val header: String,
    internal val cookie: String
) {
    /**
     * Returns only the class name, so logs never show header or cookie values.
     */
    override fun toString() = "DeletionCsrf"
}
