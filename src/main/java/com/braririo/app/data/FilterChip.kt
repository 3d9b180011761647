package com.braririo.app.data

/** 적용된 필터 칩 (필터 종류와 이름). */
data class FilterChip(val filterType: String, val filterName: String)
