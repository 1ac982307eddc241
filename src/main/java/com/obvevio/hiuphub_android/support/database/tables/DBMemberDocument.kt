/*
 * Maps a member document JSON object onto a Sugar ORM record, and also parses and saves the nested
 * document it points to. parse reads the flat fields and saves the three dates as their own
 * records. It then builds a DBDocument from the "document" object, hands it this member document's
 * id, and saves it. The member document row itself is not saved here.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import java.io.Serializable
import org.json.JSONObject

class DBMemberDocument : SugarRecord(), Serializable {
    /**
     * Stays at -1 until parse reads "id", and the same value is then passed to the nested
     * document.
     */
    var memberDocumentId = -1
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var isActive = false
    var isDeleted = false
    var isExpired = false
    var expiresAt: DBDate? = null
    var documentKey = ""
    var documentUrl = ""
    var name = ""
    var documentId = -1

    fun parse(jsonMemberDocument: JSONObject) {
        try {
            memberDocumentId = JsonUtils.parseValue(jsonMemberDocument, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonMemberDocument, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonMemberDocument, "updated_at", VariableConstant.DB_DATE) as DBDate
            isDeleted = JsonUtils.parseValue(jsonMemberDocument, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            isActive = JsonUtils.parseValue(jsonMemberDocument, "is_active", VariableConstant.BOOLEAN) as Boolean
            isExpired = JsonUtils.parseValue(jsonMemberDocument, "is_expired", VariableConstant.BOOLEAN) as Boolean
            expiresAt = JsonUtils.parseValue(jsonMemberDocument, "expires_at", VariableConstant.DB_DATE) as DBDate
            documentKey = JsonUtils.parseValue(jsonMemberDocument, "document_key", VariableConstant.STRING) as String
            documentUrl = JsonUtils.parseValue(jsonMemberDocument, "document_url", VariableConstant.STRING) as String
            documentId = JsonUtils.parseValue(jsonMemberDocument, "document_id", VariableConstant.INT) as Int
            // These saves use !! with no null check, so a missing date throws, the catch below
            // logs it, and the nested document is never parsed or saved.
            createdAt!!.save()
            updatedAt!!.save()
            expiresAt!!.save()

            val jsonDocument = jsonMemberDocument.getJSONObject("document")
            val document = DBDocument()
            document.parse(jsonDocument, memberDocumentId)
            document.save()
        } catch (e: Exception) {
            Log.e("DBDocument", "json ex: " + e.message)
        }
    }
}
