/*
 * Flattens one member-document JSON object and its nested document object into a single
 * SugarRecord row. parse copies the record's own fields first and saves its three date rows. It
 * then reads the nested document's fields and saves its two dates. It never saves this entity, so
 * the caller must call save to persist the flattened result.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBRecordMemberDocument : SugarRecord(), Serializable {
    var recordMemberDocumentId: Int = 0
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var isDeleted: Boolean = false
    var isActive: Boolean = false
    var isExpired: Boolean = false
    var expiresAt: DBDate? = null
    var documentKey: String = ""
    var documentUrl: String = ""
    var documentId: Int = 0
    var documentName: String = ""
    var documentCreatedAt: DBDate? = null
    var documentUpdatedAt: DBDate? = null
    var isDocumentDeleted: Boolean = false
    var isDocumentRequired: Boolean = false
    var isDocumentActive: Boolean = false



    /**
     * Every exception is caught and only printed, so a missing key or failed cast ends parsing
     * silently and leaves the entity half filled. Fields assigned before the failure keep their
     * new values, and later ones keep their defaults.
     */
    fun parse(jsonObject: JSONObject) {
        try {
            recordMemberDocumentId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            expiresAt = JsonUtils.parseValue(jsonObject, "expires_at", VariableConstant.DB_DATE) as DBDate
            isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            isExpired = JsonUtils.parseValue(jsonObject, "is_expired", VariableConstant.BOOLEAN) as Boolean
            // These date rows are saved before the nested document is read. If document is absent,
            // the three dates are already stored while the document fields keep their defaults.
            createdAt?.save()
            updatedAt?.save()
            expiresAt?.save()

            documentKey = JsonUtils.parseValue(jsonObject, "document_key", VariableConstant.STRING) as String
            documentUrl = JsonUtils.parseValue(jsonObject, "document_url", VariableConstant.STRING) as String

            // getJSONObject throws when document is missing or not an object, which ends parsing
            // here.
            var documentObj = jsonObject.getJSONObject("document")
            documentId = JsonUtils.parseValue(documentObj, "id", VariableConstant.INT) as Int
            documentName = JsonUtils.parseValue(documentObj, "name", VariableConstant.STRING) as String
            documentCreatedAt = JsonUtils.parseValue(documentObj, "created_at", VariableConstant.DB_DATE) as DBDate
            documentUpdatedAt = JsonUtils.parseValue(documentObj, "updated_at", VariableConstant.DB_DATE) as DBDate
            isDocumentDeleted = JsonUtils.parseValue(documentObj, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            isDocumentActive = JsonUtils.parseValue(documentObj, "is_active", VariableConstant.BOOLEAN) as Boolean
            isDocumentRequired = JsonUtils.parseValue(documentObj, "is_required", VariableConstant.BOOLEAN) as Boolean

            documentCreatedAt?.save()
            documentUpdatedAt?.save()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
}
