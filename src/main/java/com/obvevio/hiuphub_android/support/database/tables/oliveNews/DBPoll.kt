/*
 * Stores a poll tied to a news item, and saves one option record for each poll option that also
 * appears in the selected-options list. parse reads id, question and voted before the arrays, so
 * pollId is set before any option is linked to it. Errors are printed and stop parsing; options
 * saved so far remain.
 */
package com.obvevio.hiuphub_android.support.database.tables.oliveNews

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBPoll : SugarRecord(), Serializable {
    var oliveNewsId: String = ""
    var pollId: Int = -1
    var question: String = ""
    var voted: Boolean = false

    fun parse(oliveNewsId: String, pollObj: JSONObject) {
        try {
            this.oliveNewsId = oliveNewsId
            pollId = JsonUtils.parseValue(pollObj, "id", VariableConstant.INT) as Int
            question = JsonUtils.parseValue(pollObj, "question", VariableConstant.STRING) as String
            voted = JsonUtils.parseValue(pollObj, "voted", VariableConstant.BOOLEAN) as Boolean
            val options = pollObj.getJSONArray("options")
            val optionsSelected = pollObj.getJSONArray("options_selected")
            // Nested match by name, trimmed and case-insensitive: with options "Yes" and "No" and
            // options_selected " yes ", only the Yes option is saved, and options without a match
            // get no record.
            for (i in 0 until options.length()) {
                val optionObj = options[i] as JSONObject
                for (j in 0 until optionsSelected.length()) {
                    val optionSelectedObj = optionsSelected[j] as JSONObject
                    val optionSelectedName = optionSelectedObj.getString("name")
                    val optionName = optionObj.getString("name")
                    if (optionSelectedName.trim().equals(optionName.trim(), ignoreCase = true)) {
                        val option = DBPollOption()
                        option.parse(pollId, optionObj, optionSelectedObj)
                        option.save()
                        // Stops at the first match, so duplicate selected names still save one
                        // record per option.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
