/*
 * Stand-in API server, wallet area: stands in for the member's certificates (paged; a certificate
 * is a completed enrolment of a course that has one, whose image LearningRoutes serves), the
 * member's documents (ApiDocumentHandler; MemberRoutes serves a record member's from the same
 * data), the document types the member can still add, creating a member document and uploading its image, the audit forms, an
 * audit form's launch (with a small form page standing in for the audit web app, which stores the
 * submission and goes to the callback_url), the submitted audits and their view files, and the
 * document and audit files. Works from the "documents", "member_documents", "audits",
 * "audit_submissions" and "audit_launches" sections of stub-data.json ("enrolments" and "courses"
 * are read only); creating, uploading and submitting change data(). See StubServer for the helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import static stub.StubServer.*;

final class WalletRoutes {

    static void register(StubServer s) {
        s.get("/api/mobile/v2/member/certificates/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("enrolments")) {
                JsonObject en = e.getAsJsonObject();
                JsonObject course = find(list("courses"), "id", en.get("course_id").getAsInt());
                if (en.get("member_id").getAsInt() == id(m) && bool(en, "is_completed") && course != null && bool(course, "has_certificate")) {
                    rows.add(certificateJson(en, course));
                }
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        s.get("/api/mobile/v2/member/documents/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            r.ok(page(documentsOf(id(m)), r.intParam("page"), r.intParam("size")));
        });

        // Active types the member holds no unexpired, uploaded document of.
        s.get("/api/mobile/v2/documents/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("documents")) {
                JsonObject type = e.getAsJsonObject();
                boolean held = false;
                for (JsonElement d : list("member_documents")) {
                    JsonObject doc = d.getAsJsonObject();
                    held |= doc.get("member_id").getAsInt() == id(m) && doc.get("document_id").getAsInt() == id(type)
                            && !bool(doc, "is_deleted") && doc.has("content_type") && !past(str(doc, "expires_at"));
                }
                if (bool(type, "is_active") && !bool(type, "is_deleted") && !held) rows.add(typeJson(type));
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        s.post("/api/mobile/v2/member/document", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject body = r.json();
            JsonObject type = find(list("documents"), "id", str(body, "document_id"));
            if (type == null || !bool(type, "is_active")) {
                r.fail("Unknown document type.");
                return;
            }
            if (!str(body, "expires_at").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                r.fail("The expiry date is not valid.");
                return;
            }
            JsonObject doc = new JsonObject();
            int id = nextId(list("member_documents"));
            doc.addProperty("id", id);
            doc.addProperty("member_id", id(m));
            doc.addProperty("document_id", id(type));
            doc.addProperty("expires_at", str(body, "expires_at"));
            doc.addProperty("created_at", now());
            doc.addProperty("updated_at", now());
            doc.addProperty("is_active", true);
            doc.addProperty("is_deleted", false);
            doc.addProperty("is_expired", past(str(body, "expires_at")));
            doc.addProperty("document_key", "doc-" + id);
            doc.addProperty("document_url", "");
            list("member_documents").add(doc);
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            r.ok(result);
        });

        s.post("/api/mobile/v2/member/document/{id}/upload", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject doc = find(list("member_documents"), "id", r.param("id"));
            if (doc == null || doc.get("member_id").getAsInt() != id(m)) {
                r.fail("Document not found.");
                return;
            }
            String base64 = str(r.json(), "upload_file");
            byte[] bytes;
            try {
                bytes = Base64.getDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                bytes = new byte[0];
            }
            String type = bytes.length > 3 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8 ? "image/jpeg"
                    : bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png" : null;
            if (type == null) {
                r.fail("The upload is not an image.");
                return;
            }
            doc.addProperty("content_type", type);
            doc.addProperty("file", base64);
            doc.addProperty("document_url", baseUrl() + "/files/documents/" + str(doc, "document_key") + (type.equals("image/png") ? ".png" : ".jpg"));
            doc.addProperty("updated_at", now());
            r.ok(documentJson(doc));
        });

        s.get("/files/documents/{file}", r -> {
            JsonObject doc = find(list("member_documents"), "document_key", r.param("file").replaceFirst("\\.\\w+$", ""));
            if (doc == null || !doc.has("content_type")) {
                r.send(404, error("Not found."));
                return;
            }
            JsonObject member = memberById(doc.get("member_id").getAsInt());
            String[] lines = {name(list("documents"), doc.get("document_id")), str(member, "first_name") + " " + str(member, "last_name"),
                    "Expires " + str(doc, "expires_at")};
            String type = str(doc, "content_type");
            sendBytes(r, type, doc.has("file") ? Base64.getDecoder().decode(str(doc, "file"))
                    : type.equals("application/pdf") ? pdf(lines) : png(Color.WHITE, lines));
        });

        s.get("/api/mobile/v2/audits/{since}/{size}/{page}", r -> {
            if (r.member() == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("audits")) {
                JsonObject a = e.getAsJsonObject();
                if (bool(a, "is_published") && bool(a, "is_active") && !bool(a, "is_deleted")) rows.add(auditJson(a));
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        s.get("/api/mobile/v2/member/audits/{since}/{size}/{page}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("audit_submissions")) {
                JsonObject sub = e.getAsJsonObject();
                if (sub.get("member_id").getAsInt() != id(m) || bool(sub, "is_deleted")) continue;
                JsonObject o = sub.deepCopy();
                for (String k : new String[]{"member_id", "format", "answers"}) o.remove(k);
                for (String k : new String[]{"created_at", "updated_at", "submitted_at"}) o.add(k, dbDate(str(sub, k)));
                o.add("audit", auditJson(find(list("audits"), "id", sub.get("audit_id").getAsInt())));
                rows.add(o);
            }
            r.ok(page(rows, r.intParam("page"), r.intParam("size")));
        });

        s.get("/api/mobile/v2/member/audit/{id}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject audit = find(list("audits"), "id", r.param("id"));
            if (audit == null || !bool(audit, "is_published") || !bool(audit, "is_active")) {
                r.fail("Audit not found.");
                return;
            }
            JsonObject launch = new JsonObject();
            launch.addProperty("token", UUID.randomUUID().toString());
            launch.addProperty("member_id", id(m));
            launch.addProperty("audit_id", id(audit));
            list("audit_launches").add(launch);
            String form = baseUrl() + "/audit-forms/" + str(launch, "token");
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("launch_url", form + "?callback_url=" + URLEncoder.encode(form + "/done", "UTF-8"));
            r.send(o);
        });

        // The form page the launch_url opens: one Yes/No answer per question.
        s.get("/audit-forms/{token}", r -> {
            JsonObject launch = launch(r);
            if (launch == null) return;
            JsonObject audit = find(list("audits"), "id", launch.get("audit_id").getAsInt());
            StringBuilder html = new StringBuilder("<html><body><h3>" + str(audit, "name") + "</h3><form method=\"post\">");
            JsonArray questions = audit.getAsJsonArray("questions");
            for (int i = 0; i < questions.size(); i++) {
                html.append("<p>").append(questions.get(i).getAsString()).append(" <select name=\"answer").append(i)
                        .append("\"><option>Yes</option><option>No</option></select></p>");
            }
            r.send(200, "text/html; charset=utf-8", html.append("<button>Submit</button></form></body></html>").toString());
        });

        // Stores the submission, ends the launch and goes to the callback_url.
        s.post("/audit-forms/{token}", r -> {
            JsonObject launch = launch(r);
            if (launch == null) return;
            JsonObject audit = find(list("audits"), "id", launch.get("audit_id").getAsInt());
            JsonArray answers = new JsonArray();
            for (int i = 0; i < audit.getAsJsonArray("questions").size(); i++) {
                String answer = r.form().get("answer" + i);
                if (!"Yes".equals(answer) && !"No".equals(answer)) {
                    r.send(400, "text/html; charset=utf-8", "<html><body><p>Please answer every question.</p></body></html>");
                    return;
                }
                answers.add(answer);
            }
            JsonObject sub = new JsonObject();
            int id = nextId(list("audit_submissions"));
            sub.addProperty("id", id);
            sub.add("member_id", launch.get("member_id"));
            sub.add("audit_id", launch.get("audit_id"));
            for (String k : new String[]{"submitted_at", "created_at", "updated_at"}) sub.addProperty(k, now());
            sub.addProperty("is_active", true);
            sub.addProperty("is_deleted", false);
            sub.addProperty("is_submitted", true);
            sub.addProperty("format", "pdf");
            sub.add("answers", answers);
            list("audit_submissions").add(sub);
            launch.addProperty("submission_id", id);
            r.ex.getResponseHeaders().set("Location", baseUrl() + "/audit-forms/" + str(launch, "token") + "/done");
            r.send(302, "text/html; charset=utf-8", "");
        });

        s.get("/audit-forms/{token}/done", r -> r.send(200, "text/html; charset=utf-8", "<html><body><p>Audit submitted.</p></body></html>"));

        s.get("/api/mobile/v2/member/audit/view/{id}", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject sub = find(list("audit_submissions"), "id", r.param("id"));
            if (sub == null || sub.get("member_id").getAsInt() != id(m) || bool(sub, "is_deleted")) {
                r.fail("Audit not found.");
                return;
            }
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("view_url", baseUrl() + "/files/audits/" + id(sub) + "." + str(sub, "format"));
            r.send(o);
        });

        s.get("/files/audits/{file}", r -> {
            JsonObject sub = find(list("audit_submissions"), "id", r.param("file").replaceFirst("\\.\\w+$", ""));
            if (sub == null) {
                r.send(404, error("Not found."));
                return;
            }
            JsonObject audit = find(list("audits"), "id", sub.get("audit_id").getAsInt());
            JsonObject member = memberById(sub.get("member_id").getAsInt());
            List<String> lines = new ArrayList<>();
            lines.add(str(audit, "name"));
            lines.add(str(member, "first_name") + " " + str(member, "last_name") + ", " + str(sub, "submitted_at"));
            for (int i = 0; i < sub.getAsJsonArray("answers").size(); i++) {
                lines.add(audit.getAsJsonArray("questions").get(i).getAsString() + " " + sub.getAsJsonArray("answers").get(i).getAsString());
            }
            String[] text = lines.toArray(new String[0]);
            if ("pdf".equals(str(sub, "format"))) sendBytes(r, "application/pdf", pdf(text));
            else sendBytes(r, "image/png", png(Color.WHITE, text));
        });
    }

    /** The launch named by the path's {token} while it is unused, else null after a 403. */
    private static JsonObject launch(Req r) throws IOException {
        JsonObject launch = find(list("audit_launches"), "token", r.param("token"));
        if (launch == null || launch.has("submission_id")) {
            r.send(403, "text/html; charset=utf-8", "<html><body><p>This audit session has ended.</p></body></html>");
            return null;
        }
        return launch;
    }

    private static int id(JsonObject o) { return o.get("id").getAsInt(); }

    private static boolean bool(JsonObject o, String key) { return o.has(key) && o.get(key).getAsBoolean(); }

    /** True for a "yyyy-MM-dd HH:mm:ss" (UTC) date before now. */
    private static boolean past(String date) { return !date.isEmpty() && date.compareTo(now()) < 0; }

    private static String name(JsonArray list, JsonElement id) { return str(find(list, "id", id.getAsInt()), "name"); }

    /** A certificate as DBCertificates.parse reads it: the enrolment's dates and flags, with its course. */
    private static JsonObject certificateJson(JsonObject en, JsonObject course) {
        JsonObject o = new JsonObject();
        o.add("id", en.get("id"));
        for (String k : new String[]{"created_at", "updated_at", "started_at", "completed_at", "succeeded_at", "expire_at"}) {
            o.add(k, dbDate(str(en, k).isEmpty() ? null : str(en, k)));
        }
        for (String k : new String[]{"is_started", "is_completed", "is_successful", "is_failed", "is_manual", "is_active", "is_deleted"}) {
            o.add(k, en.get(k));
        }
        o.addProperty("is_expired", bool(en, "is_expired") || past(str(en, "expire_at")));
        o.add("course_id", en.get("course_id"));
        JsonObject c = course.deepCopy();
        c.remove("modules");
        for (String k : new String[]{"created_at", "updated_at"}) c.add(k, dbDate(str(course, k)));
        o.add("course", c);
        return o;
    }

    private static List<JsonObject> documentsOf(int memberId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : list("member_documents")) {
            JsonObject doc = e.getAsJsonObject();
            if (doc.get("member_id").getAsInt() == memberId && !bool(doc, "is_deleted")) rows.add(documentJson(doc));
        }
        return rows;
    }

    /** A member document as DBMemberDocument.parse reads it, with its type under "document" (null once the type is gone). */
    private static JsonObject documentJson(JsonObject doc) {
        JsonObject o = new JsonObject();
        o.add("id", doc.get("id"));
        for (String k : new String[]{"created_at", "updated_at", "expires_at"}) o.add(k, dbDate(str(doc, k)));
        o.add("is_deleted", doc.get("is_deleted"));
        o.add("is_active", doc.get("is_active"));
        o.addProperty("is_expired", bool(doc, "is_expired") || past(str(doc, "expires_at")));
        o.add("document_key", doc.get("document_key"));
        o.add("document_url", doc.get("document_url"));
        o.add("document_id", doc.get("document_id"));
        JsonObject type = find(list("documents"), "id", doc.get("document_id").getAsInt());
        o.add("document", type == null ? JsonNull.INSTANCE : typeJson(type));
        return o;
    }

    private static JsonObject typeJson(JsonObject type) {
        JsonObject o = type.deepCopy();
        for (String k : new String[]{"created_at", "updated_at"}) o.add(k, dbDate(str(type, k)));
        return o;
    }

    private static JsonObject auditJson(JsonObject audit) {
        JsonObject o = typeJson(audit);
        o.remove("questions");
        return o;
    }
}
