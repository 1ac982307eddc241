/*
 * Stand-in API server, member look-up area: stands in for the look-up an admin or site manager
 * makes of the members of their organisation: search by name and by mobile number, a member's
 * details, certificates and documents, and member photos by image key. Works from the "members",
 * "enrolments" and "courses" (a certificate is a completed enrolment of a course that has one),
 * "member_documents", "documents" and "member_photos" sections of stub-data.json. See StubServer
 * for the helpers.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static stub.StubServer.*;

final class MemberRoutes {

    static void register(StubServer s) {
        // The app sends the first name percent-encoded and the last name as typed.
        s.get("/api/mobile/v2/search/member/name/{first}/{last}/{size}/{page}", r -> {
            JsonObject viewer = viewer(r);
            if (viewer == null) return;
            String first = r.param("first").trim().toLowerCase();
            String last = r.param("last").trim().toLowerCase();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : members(viewer)) {
                if (str(m, "first_name").toLowerCase().startsWith(first) && str(m, "last_name").toLowerCase().startsWith(last)) {
                    rows.add(searchRow(m));
                }
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        // The number matches with or without its country code or a leading 0.
        s.get("/api/mobile/v2/search/member/mobile_number/{mobile}/{size}/{page}", r -> {
            JsonObject viewer = viewer(r);
            if (viewer == null) return;
            String digits = r.param("mobile").replaceAll("\\D", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject m : members(viewer)) {
                String mobile = str(m, "mobile_number").replaceAll("\\D", "");
                String full = (str(m, "mobile_country_code") + mobile).replaceAll("\\D", "");
                if (!digits.isEmpty() && (digits.equals(mobile) || digits.equals(full) || digits.equals("0" + mobile))) {
                    rows.add(searchRow(m));
                }
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        s.get("/api/mobile/v2/records/member/{id}/details", r -> {
            JsonObject m = record(r);
            if (m == null) return;
            JsonObject result = userJson(m);
            result.addProperty("certificates_total", certificates(m).size());
            result.addProperty("documents_total", documents(m).size());
            r.ok(result);
        });

        s.get("/api/mobile/v2/records/member/{id}/certificates/{since}/{size}/{page}", r -> {
            JsonObject m = record(r);
            if (m == null) return;
            r.ok(page(certificates(m), r.intParam("page"), r.intParam("size")));
        });

        s.get("/api/mobile/v2/records/member/{id}/documents/{since}/{size}/{page}", r -> {
            JsonObject m = record(r);
            if (m == null) return;
            r.ok(page(documents(m), r.intParam("page"), r.intParam("size")));
        });

        // A member's photo by the member's image_key: the photo their image_url names ("member_photos").
        s.get("/api/mobile/v2/image/{key}/-1/-1", r -> {
            if (r.member() == null) return;
            JsonObject m = find(list("members"), "image_key", r.param("key"));
            JsonObject photo = m == null ? null
                    : find(list("member_photos"), "file", str(m, "image_url").replaceFirst(".*/", ""));
            if (photo == null) {
                r.send(404, error("Image not found."));
                return;
            }
            sendBytes(r, str(photo, "content_type"), Base64.getDecoder().decode(str(photo, "base64")));
        });
    }

    /** The signed-in member if an admin or site manager (who may look members up), else null after replying. */
    static JsonObject viewer(Req r) throws IOException {
        JsonObject m = r.member();
        if (m == null) return null;
        if (!m.get("is_admin").getAsBoolean() && !m.get("is_site_manager").getAsBoolean()) {
            r.fail("You are not allowed to look up members.");
            return null;
        }
        return m;
    }

    /**
     * For the certificate download (LearningRoutes): the enrolment of the path's {id} if it is the
     * signed-in member's own or one of a member they may look up; else null after replying.
     */
    static JsonObject certificateEnrolment(Req r) throws IOException {
        JsonObject m = r.member();
        if (m == null) return null;
        JsonObject en = find(list("enrolments"), "id", r.param("id"));
        JsonObject owner = en == null ? null : memberById(en.get("member_id").getAsInt());
        boolean looksUp = m.get("is_admin").getAsBoolean() || m.get("is_site_manager").getAsBoolean();
        if (owner == null || (owner.get("id").getAsInt() != m.get("id").getAsInt() && !(looksUp
                && owner.get("organisation_id").getAsInt() == m.get("organisation_id").getAsInt()))) {
            r.fail("Enrolment not found.");
            return null;
        }
        return en;
    }

    /** The member of the path's {id}, if the signed-in member may look them up; else null after replying. */
    private static JsonObject record(Req r) throws IOException {
        JsonObject viewer = viewer(r);
        if (viewer == null) return null;
        JsonObject m = memberById(r.intParam("id"));
        if (m == null || m.get("organisation_id").getAsInt() != viewer.get("organisation_id").getAsInt()) {
            r.fail("Member not found.");
            return null;
        }
        return m;
    }

    private static List<JsonObject> members(JsonObject viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("members")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("organisation_id").getAsInt() == viewer.get("organisation_id").getAsInt()) out.add(m);
        }
        return out;
    }

    /** Expired by its flag or once its expiry date ("yyyy-MM-dd HH:mm:ss", UTC) has passed. */
    private static boolean expired(JsonObject o, String dateKey) {
        return (o.has("is_expired") && o.get("is_expired").getAsBoolean())
                || (!str(o, dateKey).isEmpty() && str(o, dateKey).compareTo(now()) < 0);
    }

    private static JsonObject searchRow(JsonObject m) {
        JsonObject o = new JsonObject();
        o.add("id", m.get("id"));
        o.add("first_name", m.get("first_name"));
        o.add("last_name", m.get("last_name"));
        o.add("image_url", m.get("image_url"));
        return o;
    }

    /** The member's completed enrolments of courses with a certificate, as the app's DBMemberCertificate reads them. */
    private static List<JsonObject> certificates(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("enrolments")) {
            JsonObject en = e.getAsJsonObject();
            JsonObject course = find(list("courses"), "id", en.get("course_id").getAsInt());
            if (en.get("member_id").getAsInt() != m.get("id").getAsInt() || en.get("is_deleted").getAsBoolean()
                    || !en.get("is_completed").getAsBoolean() || course == null || !course.get("has_certificate").getAsBoolean()) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.add("id", en.get("id"));
            for (String k : new String[]{"created_at", "updated_at", "started_at", "completed_at", "succeeded_at", "expire_at"}) {
                o.add(k, dbDate(str(en, k).isEmpty() ? null : str(en, k)));
            }
            for (String k : new String[]{"is_started", "is_completed", "is_successful", "is_failed", "is_manual", "is_active", "is_deleted"}) {
                o.add(k, en.get(k));
            }
            o.addProperty("is_expired", expired(en, "expire_at"));
            JsonObject c = new JsonObject();
            c.add("id", course.get("id"));
            c.add("created_at", dbDate(str(course, "created_at")));
            c.add("updated_at", dbDate(str(course, "updated_at")));
            for (String k : new String[]{"name", "is_active", "is_deleted", "has_certificate"}) c.add(k, course.get(k));
            o.add("course", c);
            out.add(o);
        }
        return out;
    }

    /** The member's documents with their document type, as the app's DBRecordMemberDocument reads them. */
    private static List<JsonObject> documents(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list("member_documents")) {
            JsonObject md = e.getAsJsonObject();
            if (md.get("member_id").getAsInt() != m.get("id").getAsInt() || md.get("is_deleted").getAsBoolean()) continue;
            JsonObject o = new JsonObject();
            o.add("id", md.get("id"));
            for (String k : new String[]{"created_at", "updated_at", "expires_at"}) {
                o.add(k, dbDate(str(md, k).isEmpty() ? null : str(md, k)));
            }
            for (String k : new String[]{"is_deleted", "is_active", "document_key", "document_url"}) o.add(k, md.get(k));
            o.addProperty("is_expired", expired(md, "expires_at"));
            JsonObject doc = find(list("documents"), "id", md.get("document_id").getAsInt()).deepCopy();
            for (String k : new String[]{"created_at", "updated_at"}) doc.add(k, dbDate(str(doc, k)));
            o.add("document", doc);
            out.add(o);
        }
        return out;
    }
}
