package com.briretia.paylater.weboffline

import com.briretia.offlinepackage.OffLineMode

/**
 * The app's offline package kinds. The keys are the ones the remote answers with and the ones
 * CommonCache records versions under.
 */
object ModeConfig {
    /** The H5 pages ("h5" in the web config). */
    @JvmField
    val Web = OffLineMode("web", "WebResource")

    /** The contract pages. */
    @JvmField
    val Contract = OffLineMode("contract", "ContractResource")

    /** Shared static files served to every page through the asset loader. */
    @JvmField
    val Comm = OffLineMode("comm", "CommResource")

    /** The copywriting (texts) package. */
    @JvmField
    val CopyWrite = OffLineMode("copyWrite", "CopyWriteResource")

    /** Every kind, in the order they are checked. */
    val all: List<OffLineMode> = listOf(Web, Contract, Comm, CopyWrite)
}
