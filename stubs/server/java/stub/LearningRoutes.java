/*
 * Stand-in API server, learning area: stands in for the member's course enrolments (paged, with
 * their courses and modules), the course launch and close calls, the course player page that a
 * launch points to (standing in for the SCORM player), the course certificate download and the
 * course images. Works from the "courses" and "enrolments" sections of stub-data.json; a launch,
 * the player's finish link and a close change the enrolment in data(). See StubServer for the
 * helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static stub.StubServer.*;

final class LearningRoutes {

    private static final String[] DATES = {"created_at", "updated_at", "started_at", "completed_at", "succeeded_at",
            "failed_at", "reminded_at", "last_resumed_at", "expire_at"};

    static void register(StubServer s) {
        s.get("/api/mobile/v2/member/enrolments/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("enrolments")) {
                JsonObject en = e.getAsJsonObject();
                if (en.get("member_id").getAsInt() == m.get("id").getAsInt() && !en.get("is_deleted").getAsBoolean()) {
                    rows.add(enrolmentJson(en));
                }
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        // scorm_url has no scheme: the app puts "http://" in front of it.
        s.get("/api/mobile/v2/member/enrolments/launch/{id}", r -> {
            JsonObject en = enrolment(r);
            if (en == null) return;
            String token = UUID.randomUUID().toString();
            JsonObject launch = new JsonObject();
            launch.addProperty("token", token);
            launch.addProperty("finished", false);
            en.add("launch", launch);
            String player = "/course-player/" + en.get("id").getAsInt();
            String exit = URLEncoder.encode(baseUrl() + player + "/exit", "UTF-8");
            JsonObject result = new JsonObject();
            result.addProperty("scorm_url", baseUrl().replaceFirst("^https?://", "") + player + "?token=" + token + "&redirecturl=" + exit);
            r.ok(result);
        });

        // Without a finish from the player the enrolment is only started (or resumed).
        s.get("/api/mobile/v2/member/enrolments/close/{id}", r -> {
            JsonObject en = enrolment(r);
            if (en == null) return;
            if (!en.has("launch")) {
                r.fail("This course was not launched.");
                return;
            }
            boolean finished = en.getAsJsonObject("launch").get("finished").getAsBoolean();
            en.remove("launch");
            String now = now();
            if (!en.get("is_started").getAsBoolean()) {
                en.addProperty("is_started", true);
                en.addProperty("started_at", now);
            }
            if (finished && !en.get("is_completed").getAsBoolean()) {
                en.addProperty("is_completed", true);
                en.addProperty("is_successful", true);
                en.addProperty("completed_at", now);
                en.addProperty("succeeded_at", now);
                en.addProperty("progress", 100);
            }
            en.addProperty("last_resumed_at", now);
            en.addProperty("updated_at", now);
            JsonObject result = new JsonObject();
            for (String k : new String[]{"is_completed", "is_successful", "is_failed", "is_active"}) {
                result.addProperty(k, en.get(k).getAsBoolean() ? 1 : 0);
            }
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("next_registration", "");
            o.add("result", result);
            r.send(o);
        });

        s.get("/course-player/{id}", r -> {
            JsonObject en = launched(r);
            if (en == null) return;
            JsonObject course = course(en.get("course_id").getAsInt());
            StringBuilder html = new StringBuilder("<html><body><h1>" + str(course, "name") + "</h1><ol>");
            for (JsonElement mod : course.getAsJsonArray("modules")) {
                html.append("<li>").append(str(mod.getAsJsonObject(), "name")).append("</li>");
            }
            String player = "/course-player/" + en.get("id").getAsInt();
            html.append("</ol><p><a href=\"").append(player).append("/finish?token=").append(r.query("token"))
                    .append("\">Finish course</a></p><p><a href=\"").append(baseUrl()).append(player)
                    .append("/exit\">Exit</a></p></body></html>");
            r.send(200, "text/html; charset=utf-8", html.toString());
        });

        // The player's finish link: records the completion, then goes to the launch's redirecturl.
        s.get("/course-player/{id}/finish", r -> {
            JsonObject en = launched(r);
            if (en == null) return;
            en.getAsJsonObject("launch").addProperty("finished", true);
            r.ex.getResponseHeaders().set("Location", baseUrl() + "/course-player/" + en.get("id").getAsInt() + "/exit");
            r.send(302, "text/html; charset=utf-8", "");
        });

        s.get("/course-player/{id}/exit", r -> r.send(200, "text/html; charset=utf-8", "<html><body><p>Closing the course…</p></body></html>"));

        // The id is an enrolment id; certificates of other kinds are not served here.
        s.get("/api/mobile/v2/member/certificate/{id}/image", r -> {
            JsonObject en = MemberRoutes.certificateEnrolment(r);
            if (en == null) return;
            JsonObject course = course(en.get("course_id").getAsInt());
            if (!en.get("is_completed").getAsBoolean() || !course.get("has_certificate").getAsBoolean()) {
                r.send(404, error("No certificate for this enrolment."));
                return;
            }
            JsonObject m = memberById(en.get("member_id").getAsInt());
            String[] lines = {"Certificate of completion", str(m, "first_name") + " " + str(m, "last_name"),
                    str(course, "name"), "Completed " + str(en, "completed_at")};
            if ("pdf".equals(str(course, "certificate_format"))) sendBytes(r, "application/pdf", pdf(lines));
            else sendBytes(r, "image/png", png(Color.WHITE, lines));
        });

        s.get("/files/courses/{file}", r -> {
            JsonObject course = course(Integer.parseInt(r.param("file").replaceFirst("\\.png$", "")));
            if (course == null) r.send(404, error("Not found."));
            else sendBytes(r, "image/png", png(Color.decode(str(course, "image_colour"))));
        });
    }

    /** The signed-in member's enrolment named by the path's {id}, else null after replying. */
    private static JsonObject enrolment(Req r) throws IOException {
        JsonObject m = r.member();
        if (m == null) return null;
        JsonObject en = find(list("enrolments"), "id", r.param("id"));
        if (en == null || en.get("member_id").getAsInt() != m.get("id").getAsInt()) {
            r.fail("Enrolment not found.");
            return null;
        }
        return en;
    }

    /** The enrolment whose current launch token came in the query, else null after a 403. */
    private static JsonObject launched(Req r) throws IOException {
        JsonObject en = find(list("enrolments"), "id", r.param("id"));
        if (en == null || !en.has("launch") || !str(en.getAsJsonObject("launch"), "token").equals(r.query("token"))) {
            r.send(403, "text/html; charset=utf-8", "<html><body><p>This course session has ended.</p></body></html>");
            return null;
        }
        return en;
    }

    private static JsonObject course(int id) { return find(list("courses"), "id", id); }

    /** An enrolment as DBEnrolment.parse reads it, with its course (and modules) nested. */
    private static JsonObject enrolmentJson(JsonObject en) {
        JsonObject o = en.deepCopy();
        o.remove("member_id");
        o.remove("launch");
        for (String k : DATES) o.add(k, dbDate(str(o, k).isEmpty() ? null : str(o, k)));
        JsonObject course = course(en.get("course_id").getAsInt()).deepCopy();
        for (String k : new String[]{"created_at", "updated_at"}) course.add(k, dbDate(str(course, k)));
        JsonArray modules = new JsonArray();
        for (JsonElement e : course.getAsJsonArray("modules")) {
            JsonObject mod = e.getAsJsonObject().deepCopy();
            for (String k : new String[]{"created_at", "updated_at"}) mod.add(k, dbDate(str(mod, k)));
            modules.add(mod);
        }
        course.add("modules", modules);
        o.add("course", course);
        return o;
    }
}
