/*
 * Stand-in API server, news detail area (hiupBaseUrl /api/mobile/media-news/...): likes on news,
 * comments and replies (listing, posting, likes), polls (reading, voting) and the news files the
 * posts link to. Called with an access token from /oauth/token; the member is named only by the
 * ahq_member_id parameter. Works on data "news" (likes), "news_comments" (parent_comment_id null
 * for a comment, the parent's id for a reply; likes = member ids) and "polls" (votes = member ids).
 * See StubServer for the helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stub.StubServer.*;

final class NewsDetailRoutes {

    /** Comments and replies a page (the app sends no page size). */
    static final int COMMENTS_PER_PAGE = 3;

    static void register(StubServer s) {
        s.post("/api/mobile/media-news/react", r -> {
            if (!r.oauth()) return;
            JsonObject news = find(list("news"), "media_news_client_id", r.query("media_news_client_id"));
            JsonObject m = memberById(NewsRoutes.toInt(r.query("ahq_member_id")));
            if (news == null || m == null || !react(news.getAsJsonArray("likes"), m, r.query("action"))) {
                r.send(404, failed("News or member not found, or no such action."));
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("error", false);
            r.send(o);
        });

        s.get("/api/mobile/media-news/comments", r -> {
            if (!r.oauth()) return;
            JsonObject news = find(list("news"), "media_news_client_id", r.query("media_news_client_id"));
            JsonObject m = memberById(NewsRoutes.toInt(r.query("ahq_member_id")));
            if (news == null || m == null) {
                r.send(404, error("News or member not found."));
                return;
            }
            List<JsonObject> rows = comments(news.get("media_news_client_id").getAsInt(), null);
            JsonObject o = pageOf(rows, NewsRoutes.toInt(r.query("page")), m, "comments");
            r.send(o);
        });

        s.get("/api/mobile/media-news/comment/replies", r -> {
            if (!r.oauth()) return;
            JsonObject parent = find(list("news_comments"), "id", r.query("medianewsclientcomment_id"));
            JsonObject m = memberById(NewsRoutes.toInt(r.query("ahq_member_id")));
            if (parent == null || m == null) {
                r.send(404, error("Comment or member not found."));
                return;
            }
            List<JsonObject> rows = comments(parent.get("media_news_client_id").getAsInt(), parent.get("id").getAsInt());
            r.send(pageOf(rows, NewsRoutes.toInt(r.query("page")), m, "replies"));
        });

        // A comment, or a reply when parent_comment_id is given.
        s.post("/api/mobile/media-news/comment", r -> {
            if (!r.oauth()) return;
            Map<String, String> f = r.form();
            JsonObject news = find(list("news"), "media_news_client_id", f.get("media_news_client_id"));
            JsonObject m = memberById(NewsRoutes.toInt(f.get("ahq_member_id")));
            String text = f.get("comment_description") == null ? "" : f.get("comment_description").trim();
            JsonObject parent = f.get("parent_comment_id") == null ? null : find(list("news_comments"), "id", f.get("parent_comment_id"));
            if (news == null || m == null || (f.get("parent_comment_id") != null && (parent == null
                    || parent.get("media_news_client_id").getAsInt() != news.get("media_news_client_id").getAsInt()))) {
                r.send(404, failed("News, comment or member not found."));
                return;
            }
            if (!news.get("is_comments_allowed").getAsBoolean() || text.isEmpty()) {
                r.send(422, failed(text.isEmpty() ? "The comment description field is required." : "Comments are closed."));
                return;
            }
            JsonArray all = list("news_comments");
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId(all));
            c.add("media_news_client_id", news.get("media_news_client_id"));
            c.add("member_id", m.get("id"));
            c.add("parent_comment_id", parent == null ? com.google.gson.JsonNull.INSTANCE : parent.get("id"));
            c.addProperty("comment_description", text);
            c.addProperty("created_at", now());
            c.addProperty("updated_at", now());
            c.add("likes", new JsonArray());
            all.add(c);
            JsonObject data = commentJson(c, m);
            data.add("updated_at", dbDate(now()));
            JsonObject commenter = new JsonObject();
            commenter.add("ahq_member_id", m.get("id"));
            commenter.addProperty("profile_image_url", str(m, "image_url"));
            JsonObject o = new JsonObject();
            o.addProperty("error", false);
            o.add("data", data);
            o.add("commenter", commenter);
            r.send(o);
        });

        // Likes on a comment or a reply.
        s.post("/api/mobile/media-news/comment/react", r -> {
            if (!r.oauth()) return;
            JsonObject c = find(list("news_comments"), "id", r.query("medianewsclientcomment_id"));
            JsonObject m = memberById(NewsRoutes.toInt(r.query("ahq_member_id")));
            String action = r.query("action");
            if (c == null || m == null || !react(c.getAsJsonArray("likes"), m, action)) {
                r.send(404, failed("Comment or member not found, or no such action."));
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("medianewsclientcomment_id", str(c, "id"));
            JsonObject o = new JsonObject();
            o.addProperty("error", false);
            o.addProperty("action", action.toLowerCase());
            o.add("data", data);
            r.send(o);
        });

        s.get("/api/mobile/media-news/poll", r -> {
            if (!r.oauth()) return;
            JsonObject poll = find(list("polls"), "id", r.query("poll_id"));
            JsonObject m = memberById(NewsRoutes.toInt(r.query("ahq_member_id")));
            if (poll == null || m == null) {
                r.send(404, error("Poll or member not found."));
                return;
            }
            r.send(pollReply(poll, m));
        });

        // One vote per member.
        s.post("/api/mobile/media-news/poll/vote", r -> {
            if (!r.oauth()) return;
            Map<String, String> f = r.form();
            JsonObject poll = find(list("polls"), "id", f.get("poll_id"));
            JsonObject m = memberById(NewsRoutes.toInt(f.get("ahq_member_id")));
            JsonObject option = poll == null ? null : find(poll.getAsJsonArray("options"), "id", f.get("poll_option_id"));
            if (option == null || m == null) {
                r.send(404, error("Poll, option or member not found."));
            } else if (voted(poll, m)) {
                r.send(422, error("You have already voted in this poll."));
            } else {
                option.getAsJsonArray("votes").add(m.get("id"));
                r.send(pollReply(poll, m));
            }
        });

        // The images and attachments the news rows link to.
        s.get("/files/news/{file}", r -> {
            String url = baseUrl() + "/files/news/" + r.param("file");
            JsonObject news = null;
            for (JsonElement e : list("news")) {
                JsonObject n = e.getAsJsonObject();
                if (find(n.getAsJsonArray("images"), "url", url) != null || find(n.getAsJsonArray("attachments"), "url", url) != null) news = n;
            }
            if (news == null) {
                r.send(404, error("Not found."));
            } else if (url.endsWith(".pdf")) {
                sendBytes(r, "application/pdf", pdf(str(news, "title")));
            } else if (url.endsWith(".jpg") || url.endsWith(".png")) {
                sendBytes(r, "image/png", png(java.awt.Color.WHITE, str(news, "title"), r.param("file")));
            } else {
                r.send(415, error("No preview for this file."));
            }
        });
    }

    /** Adds or removes the member's id; false for an unknown action. */
    static boolean react(JsonArray likes, JsonObject m, String action) {
        JsonPrimitive id = new JsonPrimitive(m.get("id").getAsInt());
        if ("like".equalsIgnoreCase(action)) {
            if (!likes.contains(id)) likes.add(id);
            return true;
        }
        if ("unlike".equalsIgnoreCase(action)) {
            likes.remove(id);
            return true;
        }
        return false;
    }

    /** Comments of a news item (parent null) or replies to one comment, oldest first. */
    static List<JsonObject> comments(int mediaNewsClientId, Integer parent) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : list("news_comments")) {
            JsonObject c = e.getAsJsonObject();
            boolean top = str(c, "parent_comment_id").isEmpty();
            if (c.get("media_news_client_id").getAsInt() == mediaNewsClientId
                    && (parent == null ? top : !top && c.get("parent_comment_id").getAsInt() == parent)) rows.add(c);
        }
        rows.sort(Comparator.comparing((JsonObject c) -> str(c, "created_at")).thenComparing(c -> c.get("id").getAsInt()));
        return rows;
    }

    static JsonObject pageOf(List<JsonObject> rows, int page, JsonObject viewer, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement e : page(rows, page, COMMENTS_PER_PAGE)) {
            JsonObject c = e.getAsJsonObject();
            JsonObject json = commentJson(c, viewer);
            json.addProperty("updated_at", str(c, "updated_at"));
            out.add(json);
        }
        int pages = (rows.size() + COMMENTS_PER_PAGE - 1) / COMMENTS_PER_PAGE;
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("remainingPages", Math.max(0, pages - Math.max(page, 1)));
        o.add(key, out);
        return o;
    }

    /** A comment or reply as DBNewsComment / DBCommentReplies read it, for the viewing member. */
    static JsonObject commentJson(JsonObject c, JsonObject viewer) {
        JsonObject author = memberById(c.get("member_id").getAsInt());
        JsonArray likes = c.getAsJsonArray("likes");
        int replies = str(c, "parent_comment_id").isEmpty()
                ? comments(c.get("media_news_client_id").getAsInt(), c.get("id").getAsInt()).size() : 0;
        JsonObject o = new JsonObject();
        o.addProperty("medianewsclientcomment_id", str(c, "id"));
        o.addProperty("user_id", str(c, "member_id"));
        o.add("ahq_member_id", c.get("member_id"));
        o.addProperty("comment_description", str(c, "comment_description"));
        o.addProperty("number_of_replies", replies);
        o.addProperty("number_of_likes", likes.size());
        o.addProperty("parent_comment_id", str(c, "parent_comment_id"));
        o.addProperty("user_name", author == null ? "" : str(author, "first_name") + " " + str(author, "last_name"));
        o.addProperty("user_thumbnail_url", author == null ? "" : str(author, "image_url"));
        o.addProperty("updated_at_for_humans", str(c, "updated_at").substring(0, 10));
        o.addProperty("self_like", likes.contains(viewer.get("id")));
        return o;
    }

    static boolean voted(JsonObject poll, JsonObject m) {
        for (JsonElement e : poll.getAsJsonArray("options")) {
            if (e.getAsJsonObject().getAsJsonArray("votes").contains(m.get("id"))) return true;
        }
        return false;
    }

    /** The poll as DBPoll / DBPollOption read it: every option in both lists, with its share. */
    static JsonObject pollReply(JsonObject poll, JsonObject m) {
        int total = 0;
        for (JsonElement e : poll.getAsJsonArray("options")) total += e.getAsJsonObject().getAsJsonArray("votes").size();
        JsonArray options = new JsonArray();
        for (JsonElement e : poll.getAsJsonArray("options")) {
            JsonObject option = e.getAsJsonObject();
            int votes = option.getAsJsonArray("votes").size();
            JsonObject o = new JsonObject();
            o.add("id", option.get("id"));
            o.add("name", option.get("name"));
            o.addProperty("votes", votes);
            o.addProperty("total", total);
            o.addProperty("percent", total == 0 ? 0 : Math.round(votes * 1000.0 / total) / 10.0);
            options.add(o);
        }
        JsonObject p = new JsonObject();
        p.add("id", poll.get("id"));
        p.add("question", poll.get("question"));
        p.addProperty("voted", voted(poll, m));
        p.add("options", options);
        p.add("options_selected", options);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("poll", p);
        return o;
    }

    /** The "error": true reply of the endpoints that answer with an error flag. */
    static JsonObject failed(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", true);
        o.addProperty("message", text);
        return o;
    }
}
