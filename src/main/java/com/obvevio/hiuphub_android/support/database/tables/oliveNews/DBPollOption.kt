package com.obvevio.hiuphub_android.support.database.tables.oliveNews

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

/**
 * One option of a poll with its tally: the option gives its id and name, the matching entry of
 * options_selected its votes, the poll's total and its share in percent.
 */
class DBPollOption : SugarRecord(), Serializable {
    var pollId: Int = -1
    var pollOptionId: Int = -1
    var name: String = ""
    var votes: Int = 0
    var total: Int = 0
    var percent: Double = 0.0

    val optionId: Int
        get() = pollOptionId

    fun parse(pollId: Int, option: JSONObject, optionSelected: JSONObject) {
        try {
            this.pollId = pollId
            pollOptionId = JsonUtils.parseValue(option, "id", VariableConstant.INT) as Int
            name = JsonUtils.parseValue(option, "name", VariableConstant.STRING) as String
            votes = JsonUtils.parseValue(optionSelected, "votes", VariableConstant.INT) as Int
            total = JsonUtils.parseValue(optionSelected, "total", VariableConstant.INT) as Int
            percent = (JsonUtils.parseValue(optionSelected, "percent", VariableConstant.DOUBLE) as Number).toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
