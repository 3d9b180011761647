/*
 * Five fixed constants with no data or behavior attached.
 */
package com.braririo.app.data

enum class PendingUpdateAction {
    WAIT,
    CLEAR,
    DOWNLOAD_PROMPT,
    INSTALL_PROMPT,
    INSTALLER,
}
