/*
 * Models configuration entries; the response nests a ConfigInfo under data, whose configData list
 * extraReal returns.
 */
package com.garbelor.tourist.api.resp

import com.garbelor.tourist.api.ApiEntity

class ConfigInfo : ApiEntity() {

    /**
     * Defaults to 1 when the response omits type.
     */
    var type: Int = 1 // 1 'SIMPLECOMMAND'; 2 'RESORT'; 3 'HOMESTAY'; 4 'ORDERSIMPLECOMMAND'; 5 'ORDERRESORT'; 6 'ORDERHOMESTAY';

    lateinit var data: ConfigInfo

    lateinit var configData: List<ConfigInfo>

    var content: String? = null

    override fun extraReal(): Any {
        return data.configData
    }
}
