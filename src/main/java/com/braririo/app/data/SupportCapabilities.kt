/*
 * Reads three support permission flags from a JSON row, and each flag defaults to false.
 */
package com.braririo.app.data

import org.json.JSONObject

data class SupportCapabilities(
    val workbench: Boolean = false,
    val manageAgents: Boolean = false,
    val assign: Boolean = false,
) {
    companion object {
        /**
         * A null row makes each call null, and == true turns that into false.
         */
        fun parse(row: JSONObject?): SupportCapabilities = SupportCapabilities(
            workbench = row?.optBoolean("supportWorkbench") == true,
            manageAgents = row?.optBoolean("supportManageAgents") == true,
            assign = row?.optBoolean("supportAssign") == true,
        )
    }
}
