/*
 * Fetches news, comments, replies, likes and polls from the backend and mirrors the results into
 * the local Sugar ORM tables. Each public method builds a Volley StringRequest with a Bearer token
 * header, puts it on the shared AppController queue and reports back only through the ApiListener
 * callbacks. Every method first reads the stored user; when there is none it only logs, and the
 * listener is never called. On response, the JSON is parsed, the rows are saved and success is
 * signalled. A false flag, a parse or cast exception, or a Volley error all end in failure with a
 * localized message. Feed and comment page numbers come in as arguments, whereas reply paging is
 * kept in the comment row's replyPageCounter, which this class advances.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.handler.DBCommentRepliesHandler
import com.obvevio.hiuphub_android.support.database.handler.DBNewsCommentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsAttachmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOliveNewsImageHandler
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBPollHandler
import com.obvevio.hiuphub_android.support.database.handler.DBPollOptionHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBOrganisation
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBCommentReplies
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBPoll
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBPollOption
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.net.URLEncoder
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides two constants, so any instance serves any call. Data passes between calls
 * only through the database tables and the model objects handed in, which the response handlers
 * change and save.
 */
class ApiOliveNewsHandler {

    val TAG = "ApiOliveNewsHandler"

    /**
     * Sent as perPage in the feed URL; with 10, a call with pageNumber 3 produces
     * perPage=10&page=3. Only the feed request reads it.
     */
    private val itemPerPage = 10

    /**
     * Empties the three feed tables together, news rows plus their images and attachments, so no
     * image or attachment row outlives the news it came with. Only page 1 of the feed calls it.
     */
    private fun clearNewsTable() {
        val dbOliveNewsHandler = DBOliveNewsHandler()
        dbOliveNewsHandler.deleteAllOliveNews()

        val dbOliveNewsImageHandler = DBOliveNewsImageHandler()
        dbOliveNewsImageHandler.deleteAllOliveNewsImages()

        val dbOliveNewsAttachmentHandler = DBOliveNewsAttachmentHandler()
        dbOliveNewsAttachmentHandler.deleteAllOliveNewsAttachment()
    }

    /**
     * Fetches one page of the feed and caches it. Unlike the other methods it has no connectivity
     * check and takes the token as an argument; an offline device reaches failure through Volley's
     * error listener instead. On success the listener gets the list of news parsed from this page
     * only, not the whole cached feed.
     */
    fun getOliveNewsFeed(context: Context, accessToken: String, pageNumber:Int,  apiListener: ApiListener<Any>) {

        // Requires at least one stored organisation, whose first row supplies ahq_id. With an
        // empty table get(0) throws here, before any request is built and outside the try block,
        // so the exception reaches the caller rather than the listener.
        val orgObj : DBOrganisation = DBOrganisationHandler().getAllOrganisation().get(0)
        val userObj : DBUser? = DBUserHandler().getUser()
        if(userObj!=null) {
            val url =
                    "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news?ahq_id=${orgObj.organisationId}&perPage=${itemPerPage}&page=${pageNumber}&ahq_member_id=${userObj.userId}"


            Log.d(TAG, "olive news url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
                        Log.d(TAG, "olive news response: $response")
                        try {
                            val jResponse = JSONObject(response)
                            // A missing success key and a false value both go to failure; a body
                            // that is not JSON throws in the JSONObject constructor and is caught
                            // below with the same message.
                            if (jResponse.has("success") && jResponse.getBoolean("success")) {

                                val oliveNewsList: MutableList<DBOliveNews> = mutableListOf()
                                val newsJsonArray: JSONArray = jResponse.getJSONArray("news")
                                // Page 1 replaces the cache. Stored news, images and attachments
                                // are cleared only once the page has come, before its rows are
                                // parsed and saved, so later pages append to a fresh table and a
                                // failed refresh keeps the cached feed.
                                if(pageNumber==1){
                                    clearNewsTable()
                                }
                                // On page 1 the tables have already been cleared when this loop
                                // runs, so an element that fails the cast or parse leaves them
                                // empty until a later refresh succeeds.
                                for (i in 0 until newsJsonArray.length()) {

                                    val oliveNewsObj: DBOliveNews = DBOliveNews()
                                    val oliveNewsJsonObj: JSONObject = newsJsonArray.get(i) as JSONObject

                                    oliveNewsObj.parse(oliveNewsJsonObj)
                                    oliveNewsList.add(oliveNewsObj)

                                }

                                // Saves the whole page in one Sugar transaction after every
                                // element has parsed, so an exception in the loop skips the save
                                // and no part of the page is written.
                                SugarRecord.saveInTx(oliveNewsList)

                                apiListener.success(oliveNewsList)

                            } else {

                                apiListener.failure(context.getString(R.string.unableToRefreshNews))
                            }

                        } catch (ex: Exception) {

                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.unableToRefreshNews))
                        }
                    }, Response.ErrorListener { error ->
                        Log.e(TAG, "olive news error response: ${error.message}")
                        apiListener.failure(context.getString(R.string.unableToRefreshNews))
                    }) {
                        // Volley asks for headers when it sends the request; the map holds only
                        // Authorization, built from the accessToken argument rather than from the
                        // stored user.
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer $accessToken"
                            return headers
                        }
                    }



            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }
    }

    /**
     * Sends a like or unlike for one news item. Once the server accepts it, the passed DBOliveNews
     * is changed in place and saved, so the caller's object and the stored row both show the new
     * state. The offline check returns before any user lookup.
     */
    fun reactOnNewsLikeUnlike(context: Context, action:String, oliveNews: DBOliveNews, apiListener: ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()
        if(userObj!=null){
            // The action text is placed into the query exactly as passed, and the news is
            // identified by its server mediaNewsClientId.
            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/react?media_news_client_id=${oliveNews.mediaNewsClientId}&ahq_member_id=${userObj.userId}&action=${action}"

            val jsObjStringRequest =
                    object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

                        Log.d(TAG, "olive news like/unlike response: $response")

                        try {
                            val jResponse = JSONObject(response)

                            // Acceptance here is the inverse flag: the body must contain error and
                            // it must be false. A missing error key counts as failure, as does
                            // error set to true.
                            if (jResponse.has("error") && !jResponse.getBoolean("error")){

                                // The local change follows the action argument, not the response:
                                // any action other than like, compared ignoring case, counts as
                                // unlike. With noOfLikes 7, like gives 8 and selfLike true; unlike
                                // gives 6 and selfLike false. The count is not checked against
                                // zero.
                                if(action.equals("like",true)){
                                    oliveNews.selfLike = true
                                    oliveNews.noOfLikes = oliveNews.noOfLikes + 1
                                }else{
                                    oliveNews.selfLike = false
                                    oliveNews.noOfLikes = oliveNews.noOfLikes - 1
                                }
                                oliveNews.save()

                                // Success hands back the same DBOliveNews instance that was passed
                                // in, now updated and saved.
                                apiListener.success(oliveNews)

                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }
                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            // The token comes from the user row read when the method was called,
                            // not from an argument as in the feed request.
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjStringRequest)

        }else{
            Log.d(TAG,"user is null")
        }
    }

    /**
     * Loads one page of comments for a news item into the local comment table and reports how many
     * pages remain, so the caller can decide whether to ask for the next page.
     */
    fun getCommentOnNews(context: Context, oliveNews: DBOliveNews, page:Int, apiListener: ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()
        if(userObj!=null) {

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/comments/?ahq_member_id=${userObj.userId}&media_news_client_id=${oliveNews.mediaNewsClientId}&page=${page}"

            Log.d(TAG, "news comment url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->

                        Log.d(TAG, "comment response: $response")

                        // Stays 0 when the response carries no remainingPages, which the caller
                        // receives as no further pages.
                        var remainingPages = 0
                        try {
                            val jResponse = JSONObject(response)

                            if (jResponse.has("success") && jResponse.getBoolean("success")) {

                                if(jResponse.has("remainingPages")) remainingPages = jResponse.getInt("remainingPages")

                                // Page 1 clears the stored comments before the new ones are saved,
                                // so a first page replaces whatever was loaded earlier; later
                                // pages append.
                                if(page==1) DBNewsCommentHandler().deleteAllNewsComment()

                                val jsonArray = jResponse.getJSONArray("comments")
                                for (i in 0 until jsonArray.length()) {

                                    val currentObj = jsonArray.get(i) as JSONObject

                                    val dbNewsCommentObj = DBNewsComment()
                                    // Each comment is linked to the local oliveNewsId of the
                                    // passed news, while its own fields come from the JSON
                                    // element.
                                    dbNewsCommentObj.parse(oliveNews.oliveNewsId, currentObj)
                                    // Rows are saved one by one, so if the third element fails to
                                    // parse, the first two stay saved while the listener gets
                                    // failure.
                                    dbNewsCommentObj.save()

                                }

                                // Passes an Int, the remaining page count, rather than the
                                // comments; the comments themselves are only in the table.
                                apiListener.success(remainingPages)



                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {

                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }


                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }
    }

    /**
     * Fetches the next page of replies for one comment. The page number is read from
     * dbComment.replyPageCounter, so repeated calls walk through the pages without the caller
     * tracking a number.
     */
    fun getRepliesOnComment(context: Context, dbComment: DBNewsComment, apiListener: ApiListener<Any>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()
        if(userObj!=null){

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/comment/replies/?ahq_member_id=${userObj.userId}&medianewsclientcomment_id=${dbComment.mediaNewsClientCommentId}&page=${dbComment.replyPageCounter}"

            Log.d(TAG,"replies on comment url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->

                        Log.d(TAG, "replies on comment response: $response")

                        try {

                            val jResponse = JSONObject(response)

                            if (jResponse.has("success") && jResponse.getBoolean("success")){

                                /*if the page number is 1 then delete*/
                                if(dbComment.replyPageCounter == 1) DBCommentRepliesHandler().deleteRepliesOnComment()

                                val jsonArray = jResponse.getJSONArray("replies")

                                for(i in 0 until jsonArray.length()) {
                                    val dbCommentRepliesObj = DBCommentReplies()

                                    val currentObj: JSONObject = jsonArray.get(i) as JSONObject
                                    dbCommentRepliesObj.parse(currentObj)
                                    dbCommentRepliesObj.save()

                                }

                                // Read with getInt after the replies were saved, so a response
                                // without remainingPages throws here. It then goes to failure and
                                // leaves those replies stored with the counter unchanged.
                                val remainingPages = jResponse.getInt("remainingPages")

                                // Trace: counter 1 and remainingPages 2 give counter 2, which is
                                // saved, so the next call asks for page 2. When remainingPages is
                                // 0 the counter stays where it is, and calling again requests that
                                // same last page.
                                if(remainingPages > 0 ){
                                    /*increased page number as replies are successfully get*/
                                    dbComment.replyPageCounter = dbComment.replyPageCounter + 1
                                   dbComment.save()

                                }
                                // As with comments, the listener receives only the remaining page
                                // count.
                                apiListener.success(remainingPages)

                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }

                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }
    }

    /**
     * Posts a new top-level comment as form fields. On acceptance it builds a DBNewsComment from
     * the returned data and commenter objects, saves it and passes it to the listener.
     */
    fun postCommentOnNews(context: Context, dbOliveNews: DBOliveNews, comment:String, apiListener: ApiListener<Any>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()

        if(userObj!=null){

            URLEncoder.encode(comment, "UTF-8")

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/comment"

            Log.d(TAG, "comment on news url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

                        Log.d(TAG, "post comment response: $response")

                        try {

                            val jResponse = JSONObject(response)

                            // Accepted only when error is present and false, as in the reaction
                            // calls.
                            if (jResponse.has("error") && !jResponse.getBoolean("error")) {

                                val dataJsonObject: JSONObject = jResponse.getJSONObject("data")

                                val dbNewsCommentObj : DBNewsComment = DBNewsComment()


                                // The comment is tied to the local id of the passed news, while
                                // its server id comes from the response.
                                dbNewsCommentObj.oliveNewsId = dbOliveNews.oliveNewsId
                                // Each value goes through JsonUtils.parseValue and a hard cast. If
                                // a value comes back as another type, or null, the cast throws,
                                // the catch reports failure and nothing is stored, because save
                                // runs only after every field is set.
                                dbNewsCommentObj.mediaNewsClientCommentId = JsonUtils.parseValue(dataJsonObject, "medianewsclientcomment_id",VariableConstant.STRING) as String
                                dbNewsCommentObj.userId = JsonUtils.parseValue(dataJsonObject, "user_id",VariableConstant.STRING) as String
                                dbNewsCommentObj.commentDescription = JsonUtils.parseValue(dataJsonObject, "comment_description",VariableConstant.STRING) as String
                                dbNewsCommentObj.numberOfReplies = JsonUtils.parseValue(dataJsonObject, "number_of_replies",VariableConstant.INT) as Int
                                dbNewsCommentObj.noOfLikes = JsonUtils.parseValue(dataJsonObject, "number_of_likes",VariableConstant.INT) as Int
                                dbNewsCommentObj.parentCommentId = JsonUtils.parseValue(dataJsonObject, "parent_comment_id",VariableConstant.STRING) as String
                                dbNewsCommentObj.userName = JsonUtils.parseValue(dataJsonObject, "user_name",VariableConstant.STRING) as String
                                dbNewsCommentObj.userThumbnailUrl = JsonUtils.parseValue(dataJsonObject, "user_thumbnail_url",VariableConstant.STRING) as String
                                dbNewsCommentObj.updatedAtForHumans = JsonUtils.parseValue(dataJsonObject, "updated_at_for_humans",VariableConstant.STRING) as String

                                var dateObjectUpdatedAt = dataJsonObject.getJSONObject("updated_at")

                                // updated_at is a nested object, and its date field is parsed to a
                                // Date here. The reply handler below keeps the same field as a
                                // String.
                                dbNewsCommentObj.updatedAt = JsonUtils.parseValue(dateObjectUpdatedAt, "date",VariableConstant.DATE) as Date

                                val jsonObject = jResponse.getJSONObject("commenter")
                                dbNewsCommentObj.ahqMemberId = JsonUtils.parseValue(jsonObject, "ahq_member_id",VariableConstant.INT) as Int
                                // This runs after the data object's user_thumbnail_url was
                                // assigned, so the commenter's profile_image_url overwrites it.
                                // Swapping these two lines changes which URL is stored.
                                dbNewsCommentObj.userThumbnailUrl = JsonUtils.parseValue(jsonObject, "profile_image_url",VariableConstant.STRING) as String

                                dbNewsCommentObj.save()

                                apiListener.success(dbNewsCommentObj)

                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }

                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }

                        // Because the request is a POST, Volley sends these as a form-encoded
                        // body, UTF-8 by default. The comment text goes in as typed, and Volley
                        // does the encoding.
                        override fun getParams(): MutableMap<String, String> {
                            val params = HashMap<String, String>()
                            params["ahq_member_id"] = "${userObj.userId}"
                            params["media_news_client_id"] = "${dbOliveNews.mediaNewsClientId}"
                            params["comment_description"] = comment
                            return params
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }
    }

    /**
     * Likes or unlikes a comment and mirrors the result into the passed DBNewsComment. Unlike the
     * news reaction, the branch follows the action echoed in the response, not the argument.
     */
    fun reactOnComment(context: Context, dbNewsComment: DBNewsComment, action:String, apiListener: ApiListener<Any>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()

        if(userObj!=null){

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/comment/react?action=${action}&medianewsclientcomment_id=${dbNewsComment.mediaNewsClientCommentId}&ahq_member_id=${userObj.userId}"

            Log.d(TAG,"react on comment url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

                        Log.d(TAG, "react on comment response: $response")

                        try {

                            val jResponse = JSONObject(response)

                            if (jResponse.has("error") && !jResponse.getBoolean("error")) {

                                // For like, the local row changes only when the returned
                                // medianewsclientcomment_id matches this comment ignoring case. On
                                // a mismatch nothing changes, but the row is still saved and
                                // success is still reported. Any other echoed action decrements:
                                // noOfLikes 3 becomes 2 with selfLike false.
                                if(jResponse.getString("action").equals("like",true)){
                                    val dataObject : JSONObject = jResponse.getJSONObject("data")
                                    val mediaNewsClientCommentId : String = dataObject.getString("medianewsclientcomment_id")
                                    if(dbNewsComment.mediaNewsClientCommentId.equals(mediaNewsClientCommentId,true)){
                                        dbNewsComment.selfLike = true
                                        dbNewsComment.noOfLikes = dbNewsComment.noOfLikes + 1
                                    }

                                }else{
                                    dbNewsComment.selfLike = false
                                    dbNewsComment.noOfLikes = dbNewsComment.noOfLikes - 1
                                }
                                dbNewsComment.save()
                                // Success carries the localized success string; the updated
                                // comment exists only in the passed object and its row.
                                apiListener.success(context.getString(R.string.success))
                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }

                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }

    }

    /**
     * Same flow as reactOnComment but for a reply row. It posts to the same comment react URL,
     * identifying the reply by its own medianewsclientcomment_id.
     */
    fun reactOnReply(context: Context, dbReplies: DBCommentReplies, action:String, apiListener: ApiListener<Any>){

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()

        if(userObj!=null){

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/comment/react?action=${action}&medianewsclientcomment_id=${dbReplies.mediaNewsClientCommentId}&ahq_member_id=${userObj.userId}"

            Log.d(TAG,"react on reply url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

                        Log.d(TAG, "react on reply response: $response")

                        try {
                            val jResponse = JSONObject(response)

                            if (jResponse.has("error") && !jResponse.getBoolean("error")) {

                                // A like is applied only when the echoed id matches, so
                                // numberOfLikes 4 becomes 5. Any other echoed action lowers it
                                // from 4 to 3 and clears selfLike.
                                if(jResponse.getString("action").equals("like",true)){

                                    val dataObject : JSONObject = jResponse.getJSONObject("data")
                                    val mediaNewsClientCommentId : String = dataObject.getString("medianewsclientcomment_id")

                                    if(dbReplies.mediaNewsClientCommentId.equals(mediaNewsClientCommentId,true)){

                                        dbReplies.selfLike = true
                                        dbReplies.numberOfLikes = dbReplies.numberOfLikes + 1

                                    }
                                }else{
                                    dbReplies.selfLike = false
                                    dbReplies.numberOfLikes = dbReplies.numberOfLikes - 1
                                }
                                dbReplies.save()
                                apiListener.success(context.getString(R.string.success))

                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }

                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }

    }

    /**
     * Posts a reply to the same URL as postCommentOnNews. The stored reply is built from the
     * response and handed to the listener.
     */
    fun postRepliesOnNewsComment(context: Context, dbComment: DBNewsComment, reply:String, apiListener: ApiListener<Any>){

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()

        if(userObj!=null){

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/comment"

            Log.d(TAG,"reply on comment url: $url")

            // The news row is looked up by the comment's local oliveNewsId before the request is
            // created. The form needs the news server id, and the comment holds only the local
            // one.
            val dbNewsObj = DBOliveNewsHandler().getNews(dbComment.oliveNewsId)

            val jsObjRequest =
                    object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

                        Log.d(TAG, "reply on comment response: $response")

                        try {
                            val jResponse = JSONObject(response)
                            if (jResponse.has("error") && !jResponse.getBoolean("error")) {
                                val dataJsonObject = jResponse.getJSONObject("data")
                                val dbCommentRepliesObj = DBCommentReplies()
                                dbCommentRepliesObj.mediaNewsClientCommentId = JsonUtils.parseValue(dataJsonObject, "medianewsclientcomment_id",VariableConstant.STRING) as String
                                dbCommentRepliesObj.userId = JsonUtils.parseValue(dataJsonObject, "user_id",VariableConstant.STRING) as String
                                dbCommentRepliesObj.commentDescription = JsonUtils.parseValue(dataJsonObject, "comment_description",VariableConstant.STRING) as String
                                dbCommentRepliesObj.noOfReplies = JsonUtils.parseValue(dataJsonObject, "number_of_replies",VariableConstant.INT) as Int
                                dbCommentRepliesObj.numberOfLikes = JsonUtils.parseValue(dataJsonObject, "number_of_likes",VariableConstant.INT) as Int
                                dbCommentRepliesObj.parentCommentId = JsonUtils.parseValue(dataJsonObject, "parent_comment_id",VariableConstant.STRING) as String
                                dbCommentRepliesObj.userName = JsonUtils.parseValue(dataJsonObject, "user_name",VariableConstant.STRING) as String
                                dbCommentRepliesObj.userThumbNailUrl = JsonUtils.parseValue(dataJsonObject, "user_thumbnail_url",VariableConstant.STRING) as String
                                dbCommentRepliesObj.updatedAtForHumans = JsonUtils.parseValue(dataJsonObject, "updated_at_for_humans",VariableConstant.STRING) as String
                                var dateObjectUpdatedAt = dataJsonObject.getJSONObject("updated_at")
                                // Kept as a String to match the reply's field, while the comment
                                // handler parses the same value to a Date.
                                dbCommentRepliesObj.updatedAt = JsonUtils.parseValue(dateObjectUpdatedAt, "date",VariableConstant.STRING) as String
                                val jsonObject = jResponse.getJSONObject("commenter")
                                // Only the commenter's ahq_member_id is taken here, so the
                                // thumbnail stays the one from data, unlike in postCommentOnNews.
                                dbCommentRepliesObj.ahqMemberId = JsonUtils.parseValue(jsonObject, "ahq_member_id",VariableConstant.INT) as Int

                                dbCommentRepliesObj.save()

                                apiListener.success(dbCommentRepliesObj)
                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))
                        }

                    }, Response.ErrorListener { error ->
                        Log.e(TAG, "olive news error response: ${error.message}")
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }

                        override fun getParams(): MutableMap<String, String> {
                            val params = HashMap<String, String>()
                            params["ahq_member_id"] = "${userObj.userId}"
                            params["media_news_client_id"] = "${dbNewsObj?.mediaNewsClientId}"
                            // parent_comment_id, filled with the parent comment's server id, is
                            // the only field this form has beyond the ones postCommentOnNews
                            // sends.
                            params["parent_comment_id"] = "${dbComment.mediaNewsClientCommentId}"
                            params["comment_description"] = reply
                            return params
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }

    }

    /*poll api*/

    fun getPollOnNews(context: Context, dbOliveNews: DBOliveNews, apiListener: ApiListener<Any>){

        // Fetches the poll attached to a news item by its pollId; the offline check comes first,
        // as in the other calls.
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()

        if(userObj!=null){

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/poll/?ahq_member_id=${userObj.userId}&poll_id=${dbOliveNews.pollId}"

            Log.d(TAG, "poll on news url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->

                        Log.d(TAG, "poll on news response: $response")

                        try {
                            val jResponse = JSONObject(response)

                            if (jResponse.has("success") && jResponse.getBoolean("success")) {

                                // Both poll tables are emptied before parsing, so afterwards the
                                // poll table holds only the row saved below. A vote resets them
                                // the same way. If the poll object then fails to parse, the tables
                                // stay empty.
                                DBPollHandler().deleteAllPoll()
                                DBPollOptionHandler().deleteAllPollOption()

                                val pollObjectJson = jResponse.getJSONObject("poll")

                                val dbPollObj = DBPoll()
                                // The poll is linked to the local oliveNewsId of the news. This
                                // method itself saves no DBPollOption row, although that table was
                                // just cleared.
                                dbPollObj.parse(dbOliveNews.oliveNewsId,pollObjectJson)
                                dbPollObj.save()

                                // Only a success string is passed to the listener; the poll itself
                                // is available only through the table.
                                apiListener.success(context.getString(R.string.success))

                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {

                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))

                        }

                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }

    }

    /**
     * Casts a vote for one option. It then replaces the stored poll with the poll in the response,
     * using the same clear, parse and save steps as getPollOnNews.
     */
    fun votePollOnNews(context: Context,dbOliveNews: DBOliveNews, dbPollOption: DBPollOption, apiListener: ApiListener<Any>){

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val userObj : DBUser? = DBUserHandler().getUser()

        if(userObj!=null){

            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/media-news/poll/vote"

            Log.d(TAG, "vote on comment url: $url")

            val jsObjRequest =
                    object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

                        Log.d(TAG, "vote on comment response: $response")

                        try {
                            val jResponse = JSONObject(response)

                            // Unlike the comment and reaction calls, a vote is accepted on success
                            // true, the same flag the GET calls check.
                            if (jResponse.has("success") && jResponse.getBoolean("success")) {

                                DBPollHandler().deleteAllPoll()
                                DBPollOptionHandler().deleteAllPollOption()

                                val pollObjectJson = jResponse.getJSONObject("poll")

                                val dbPollObj = DBPoll()
                                dbPollObj.parse(dbOliveNews.oliveNewsId,pollObjectJson)
                                dbPollObj.save()

                                apiListener.success(context.getString(R.string.success))

                            } else {
                                apiListener.failure(context.getString(R.string.failed))
                            }

                        } catch (ex: Exception) {

                            ex.printStackTrace()
                            apiListener.failure(context.getString(R.string.failed))

                        }

                    }, Response.ErrorListener {
                        apiListener.failure(context.getString(R.string.failed))
                    }) {
                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Authorization"] = "Bearer ${userObj.accessToken}"
                            return headers
                        }

                        // The vote is identified by the news pollId and the chosen option's
                        // pollOptionId, both written as text into the form body.
                        override fun getParams(): MutableMap<String, String> {
                            val params = HashMap<String, String>()
                            params["ahq_member_id"] = "${userObj.userId}"
                            params["poll_id"] = "${dbOliveNews.pollId}"
                            params["poll_option_id"] = "${dbPollOption.pollOptionId}"
                            return params
                        }
                    }

            // Adding request to request queue
            AppController.getInstance()?.addToRequestQueue(jsObjRequest)

        }else{
            Log.d(TAG,"user is null")
        }
    }
}
