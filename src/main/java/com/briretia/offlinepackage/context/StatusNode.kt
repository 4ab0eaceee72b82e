/*
 * Each stage carries a mutable data flag, false by default, shared process-wide.
 */
package com.briretia.offlinepackage.context

enum class StatusNode(var data:Boolean = false) {
    Pending(),
    Started(),
    Updated(),
    Finished(),
}
