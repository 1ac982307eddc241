/*
 * Stand-in API server, news area (hiupBaseUrl /api/mobile/media-news...), called with an access
 * token from /oauth/token. The member is named only by the ahq_member_id parameter. News rows live
 * in data "news" (likes = member ids), comments in "news_comments" (parent_comment_id null for a
 * top-level comment), polls in "polls". See StubServer for the helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stub.StubServer.*;

final class NewsRoutes {

    static void register(StubServer s) {
        // Published news of one organisation, newest first, perPage (the app sends 10) a page.
        s.get("/api/mobile/media-news", r -> {
            if (!r.oauth()) return;
            String org = r.query("ahq_id");
            int memberId = toInt(r.query("ahq_member_id"));
            int perPage = toInt(r.query("perPage"));
            if (find(list("organisations"), "id", org) == null) {
                r.fail("Unknown organisation.");
                return;
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("news")) {
                JsonObject n = e.getAsJsonObject();
                if (str(n, "organisation_id").equals(org) && n.get("is_published").getAsBoolean()) rows.add(n);
            }
            rows.sort(Comparator.comparing((JsonObject n) -> str(n, "published_at")).reversed());
            JsonArray news = new JsonArray();
            for (JsonElement e : page(rows, toInt(r.query("page")), perPage > 0 ? perPage : 10)) {
                news.add(newsJson(e.getAsJsonObject(), memberId));
            }
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("news", news);
            r.send(o);
        });
    }

    /** A news row as DBOliveNews.parse reads it, with the counts and like text for this member. */
    static JsonObject newsJson(JsonObject n, int memberId) {
        JsonObject o = n.deepCopy();
        o.remove("organisation_id");
        o.remove("likes");
        o.add("created_at", dbDate(str(n, "created_at")));
        o.add("updated_at", dbDate(str(n, "updated_at")));
        JsonArray likes = n.getAsJsonArray("likes");
        o.addProperty("no_of_likes", likes.size());
        o.addProperty("self_like", likes.contains(new com.google.gson.JsonPrimitive(memberId)));
        o.addProperty("like_readable", likeReadable(likes, memberId));
        o.addProperty("no_of_comments", commentCount(n.get("media_news_client_id").getAsInt()));
        if (!o.has("poll_id")) o.addProperty("poll_id", 0);
        return o;
    }

    /** e.g. "<b>You</b> and 2 others liked this", "<b>Jane Walker</b> liked this", or "". */
    static String likeReadable(JsonArray likes, int memberId) {
        if (likes.size() == 0) return "";
        boolean self = likes.contains(new com.google.gson.JsonPrimitive(memberId));
        JsonObject first = self ? null : memberById(likes.get(0).getAsInt());
        String who = self ? "You" : first == null ? "A member" : str(first, "first_name") + " " + str(first, "last_name");
        int others = likes.size() - 1;
        return "<b>" + who + "</b>" + (others == 0 ? "" : " and " + others + (others == 1 ? " other" : " others")) + " liked this";
    }

    /** Top-level comments on one news item. */
    static int commentCount(int mediaNewsClientId) {
        int count = 0;
        for (JsonElement e : list("news_comments")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("media_news_client_id").getAsInt() == mediaNewsClientId && str(c, "parent_comment_id").isEmpty()) count++;
        }
        return count;
    }

    static int toInt(String s) {
        return s != null && s.matches("-?\\d+") ? Integer.parseInt(s) : 0;
    }
}
