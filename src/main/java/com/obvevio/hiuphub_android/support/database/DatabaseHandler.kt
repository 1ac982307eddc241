/*
 * Deletes every row of a fixed list of Sugar ORM record classes, one deleteAll per class. The list
 * covers member, course, enrolment, news, poll, certificate and document tables. DBUser is cleared
 * too, so send in ApiDocumentHandler stops at its user check until a user is saved again.
 */
package com.obvevio.hiuphub_android.support.database

import android.content.Context

import com.obvevio.hiuphub_android.support.database.tables.*
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourseModule
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.*
import com.orm.SugarRecord

/**
 * Empties every stored table, as on log out.
 */
class DatabaseHandler {

    fun deleteAllRecords(context: Context) {
        // Each class is cleared by its own deleteAll call, so an exception part way through leaves
        // the earlier tables empty and the later ones as they were. A record class that is missing
        // from this list is not wiped.
        listOf(
            DBAudit::class.java, DBAuditSubmitted::class.java, DBBundle::class.java,
            DBBundleCourse::class.java, DBBundleOrPackage::class.java, DBCertificates::class.java,
            DBDate::class.java, DBDocument::class.java, DBDocumentToAdd::class.java,
            DBMember::class.java, DBMemberCertificate::class.java, DBMemberDocument::class.java,
            DBNews::class.java, DBNotification::class.java, DBOrganisation::class.java,
            DBOrganisationAdmin::class.java, DBOrganisationPlan::class.java,
            DBPurchaseCourse::class.java, DBRecordMemberDocument::class.java,
            DBRendition::class.java, DBUser::class.java, DBVideo::class.java,
            DBVideoCategory::class.java, DBCourse::class.java, DBCourseModule::class.java,
            DBEnrolment::class.java, DBCommentReplies::class.java, DBNewsComment::class.java,
            DBOliveNews::class.java, DBOliveNewsAttachment::class.java,
            DBOliveNewsImage::class.java, DBPoll::class.java, DBPollOption::class.java
        ).forEach { SugarRecord.deleteAll(it) }
    }
}
