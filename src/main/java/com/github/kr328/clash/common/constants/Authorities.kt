package com.github.kr328.clash.common.constants

object Authorities {
    /** Authority of service.StatusProvider; the same value stands in the manifest. */
    const val STATUS_PROVIDER = "com.kk.beauty.status"
}
