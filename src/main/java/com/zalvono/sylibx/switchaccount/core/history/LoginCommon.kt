package com.zalvono.sylibx.switchaccount.core.history

/** What a saved account belongs to. */
object LoginCommon {
    /** The service of a saved account; every login of this app is a DSM login. */
    enum class SynoService { DSM }

    /** The service whose accounts the app of this package keeps. */
    @JvmStatic
    fun getSynoService(packageName: String): SynoService = SynoService.DSM
}
