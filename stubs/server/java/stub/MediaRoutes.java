/*
 * Stand-in API server, media / bundles / purchase area: stands in for the video categories and
 * videos of the member's organisation (paged), the member's packages (bundles) and one package's
 * courses with the member's progress (taken from "enrolments"), the purchasable course licences,
 * and the billing side of the membership purchase: a purchase is recorded as unpaid (a repeated
 * post gets the same record, counting the attempts) and nothing grants it. Also serves the files
 * under /files/media/ (thumbnails, a PDF, an image, a web page) from "media_files". Works from the
 * sections "video_categories", "videos", "packages", "licenses", "membership_plans",
 * "membership_purchases" and "media_files" of stub-data.json. See StubServer for the helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stub.StubServer.*;

final class MediaRoutes {

    static void register(StubServer s) {
        s.get("/api/mobile/v2/videos/categories/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("video_categories")) {
                JsonObject c = e.getAsJsonObject();
                if (sameOrg(c, m) && !c.get("is_deleted").getAsBoolean()) rows.add(withDates(c, "created_at", "updated_at"));
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        // Published videos of the member's organisation, newest first.
        s.get("/api/mobile/v2/videos/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("videos")) {
                JsonObject v = e.getAsJsonObject();
                if (sameOrg(v, m) && !str(v, "published_at").isEmpty()) rows.add(v);
            }
            rows.sort(Comparator.comparing((JsonObject v) -> str(v, "updated_at")).reversed());
            JsonArray out = new JsonArray();
            for (JsonElement e : page(rows, r.intParam("page"), r.intParam("size"))) {
                out.add(withDates(e.getAsJsonObject(), "created_at", "updated_at", "published_at"));
            }
            r.ok(out);
        });

        s.get("/api/mobile/v2/all_member_package", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonArray out = new JsonArray();
            for (JsonObject p : packagesOf(m)) {
                JsonObject o = withDates(p, "created_at", "updated_at");
                o.remove("member_ids");
                o.remove("course_ids");
                out.add(o);
            }
            r.ok(out);
        });

        // The courses of one of the member's packages, with the member's own progress in each.
        s.get("/api/mobile/v2/member_package/{id}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject p = null;
            for (JsonObject held : packagesOf(m)) if (str(held, "id").equals(r.param("id"))) p = held;
            if (p == null) {
                r.fail("Package not found.");
                return;
            }
            JsonArray out = new JsonArray();
            for (JsonElement id : p.getAsJsonArray("course_ids")) {
                JsonObject course = find(list("courses"), "id", id.getAsInt());
                JsonObject enrolment = null;
                for (JsonElement e : list("enrolments")) {
                    JsonObject en = e.getAsJsonObject();
                    if (en.get("member_id").getAsInt() == m.get("id").getAsInt() && en.get("course_id").getAsInt() == id.getAsInt()) enrolment = en;
                }
                JsonObject c = new JsonObject();
                for (String k : new String[]{"id", "name", "image_url", "image_key"}) c.add(k, course.get(k));
                JsonObject row = new JsonObject();
                row.addProperty("progress", enrolment == null ? 0 : enrolment.get("progress").getAsInt());
                row.addProperty("time_spent", enrolment == null ? 0 : enrolment.get("time_spent").getAsInt());
                row.add("course", c);
                out.add(row);
            }
            r.ok(out);
        });

        // Course licences of the member's organisation, each with its course (and modules).
        s.get("/api/mobile/v2/licenses/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("licenses")) {
                JsonObject l = e.getAsJsonObject();
                if (!sameOrg(l, m)) continue;
                JsonObject o = withDates(l, "created_at", "updated_at");
                o.remove("organisation_id");
                JsonObject course = withDates(find(list("courses"), "id", l.get("course_id").getAsInt()), "created_at", "updated_at");
                JsonArray modules = new JsonArray();
                for (JsonElement mod : course.getAsJsonArray("modules")) modules.add(withDates(mod.getAsJsonObject(), "created_at", "updated_at"));
                course.add("modules", modules);
                o.add("course", course);
                rows.add(o);
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        // The billing stand-in: records the purchase as unpaid and grants nothing. A repeated post
        // for the same plan gets the same unpaid record back.
        s.post("/api/mobile/v2/member/purchase/membership", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject body = r.json();
            JsonObject plan = find(list("membership_plans"), "duration", str(body, "membership_duration"));
            if (plan == null) {
                r.fail("Unknown membership duration.");
                return;
            }
            JsonArray purchases = list("membership_purchases");
            for (JsonElement e : purchases) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("member_id").getAsInt() == m.get("id").getAsInt() && str(p, "membership_duration").equals(str(plan, "duration"))
                        && "unpaid".equals(str(p, "status"))) {
                    p.addProperty("attempts", p.get("attempts").getAsInt() + 1);
                    r.ok(p);
                    return;
                }
            }
            JsonObject p = new JsonObject();
            p.addProperty("id", nextId(purchases));
            p.add("member_id", m.get("id"));
            p.add("membership_duration", plan.get("duration"));
            p.add("price", plan.get("price"));
            p.addProperty("new_card", body.has("new_card") ? body.get("new_card").getAsInt() : 0);
            p.addProperty("status", "unpaid");
            p.addProperty("attempts", 1);
            p.addProperty("created_at", now());
            purchases.add(p);
            r.ok(p);
        });

        s.get("/files/media/{file}", r -> {
            JsonObject f = find(list("media_files"), "name", r.param("file"));
            if (f == null) {
                r.send(404, error("Not found."));
                return;
            }
            String type = str(f, "content_type");
            List<String> lines = new ArrayList<>();
            if (f.has("lines")) for (JsonElement l : f.getAsJsonArray("lines")) lines.add(l.getAsString());
            byte[] bytes;
            if (type.equals("image/png")) bytes = png(Color.decode(str(f, "colour")));
            else if (type.equals("application/pdf")) bytes = pdf(lines.toArray(new String[0]));
            else bytes = ("<html><body><p>" + String.join("</p><p>", lines) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            sendBytes(r, type, bytes);
        });
    }

    private static boolean sameOrg(JsonObject row, JsonObject member) {
        return str(row, "organisation_id").equals(str(member, "organisation_id"));
    }

    /** The member's packages that are not deleted. */
    private static List<JsonObject> packagesOf(JsonObject member) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("packages")) {
            JsonObject p = e.getAsJsonObject();
            if (p.getAsJsonArray("member_ids").contains(new JsonPrimitive(member.get("id").getAsInt())) && !p.get("is_deleted").getAsBoolean()) out.add(p);
        }
        return out;
    }

    /** A copy of the row with the named "yyyy-MM-dd HH:mm:ss" fields as DB_DATE objects. */
    private static JsonObject withDates(JsonObject row, String... keys) {
        JsonObject o = row.deepCopy();
        for (String k : keys) o.add(k, dbDate(str(row, k).isEmpty() ? null : str(row, k)));
        return o;
    }

}
