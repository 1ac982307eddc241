/*
 * Stand-in API server, settings and profile area: change password, update mobile number, update
 * profile (name, e-mail, photo sent as base64, stored in "member_photos" and served back from
 * /files/members/{file}), and the member's notifications ("notifications", signed with
 * app_signature). See StubServer for the helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static stub.StubServer.*;

final class ProfileRoutes {

    static void register(StubServer s) {
        s.post("/api/mobile/v2/member/password", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject b = r.json();
            String password = str(b, "password");
            if (password.length() < 6) {
                r.fail("The password must be at least 6 characters.");
            } else if (!password.equals(str(b, "passwordconfirm"))) {
                r.fail("The password confirmation does not match.");
            } else {
                m.addProperty("password", password);
                m.addProperty("updated_at", now());
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                r.send(o);
            }
        });

        s.post("/api/mobile/v2/member/mobile", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject b = r.json();
            String code = str(b, "mobile_country_code");
            String number = str(b, "mobile_number");
            if (!code.matches("\\+\\d{1,4}") || !number.matches("\\d{6,15}")) {
                r.fail("The mobile number is invalid.");
            } else {
                m.addProperty("mobile_country_code", code);
                m.addProperty("mobile_number", number);
                m.addProperty("updated_at", now());
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                r.send(o);
            }
        });

        // The member is named by ahq_member_id; the call carries an access token, not credentials.
        s.post("/api/mobile/update_member_details", r -> {
            if (!r.oauth()) return;
            JsonObject b = r.json();
            String id = str(b, "ahq_member_id");
            JsonObject m = id.matches("\\d+") ? memberById(Integer.parseInt(id)) : null;
            String email;
            try {
                email = new String(Base64.getUrlDecoder().decode(str(b, "email")), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                email = "";
            }
            JsonObject other = find(list("members"), "email", email);
            String message = null;
            if (m == null) message = "Member not found.";
            else if (str(b, "first_name").trim().isEmpty() || str(b, "last_name").trim().isEmpty()) message = "The first and last name are required.";
            else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) message = "The email must be a valid email address.";
            else if (other != null && other != m) message = "The email has already been taken.";
            if (message != null) {
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                o.addProperty("message", message);
                r.send(o);
                return;
            }
            m.addProperty("first_name", str(b, "first_name").trim());
            m.addProperty("last_name", str(b, "last_name").trim());
            m.addProperty("email", email);
            String photo = str(b, "upload_file");
            if (!photo.isEmpty()) {
                // A new file name for every upload, so no cache shows the old picture.
                JsonArray photos = list("member_photos");
                String file = m.get("id").getAsInt() + "-" + (photos.size() + 1) + ".jpg";
                JsonObject row = new JsonObject();
                row.addProperty("file", file);
                row.addProperty("member_id", m.get("id").getAsInt());
                row.addProperty("content_type", "image/jpeg");
                row.addProperty("base64", photo);
                photos.add(row);
                m.addProperty("image_url", baseUrl() + "/files/members/" + file);
            }
            m.addProperty("updated_at", now());
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            JsonObject msg = new JsonObject();
            msg.addProperty("message", "Profile updated successfully.");
            o.add("message", msg);
            JsonObject user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("profile_image_url", str(m, "image_url"));
            o.add("user", user);
            r.send(o);
        });

        s.get("/files/members/{file}", r -> {
            JsonObject row = find(list("member_photos"), "file", r.param("file"));
            if (row == null) {
                r.send(404, error("Not found."));
                return;
            }
            sendBytes(r, str(row, "content_type"), Base64.getDecoder().decode(str(row, "base64")));
        });

        // Signed as the app signs it: HMAC of "<path>?<query up to &app_signature>"; paged from page 0.
        s.get("/api/v2/web/client/notification/member/notifications/webapp", r -> {
            String query = r.ex.getRequestURI().getRawQuery();
            int cut = query == null ? -1 : query.indexOf("&app_signature=");
            if (cut < 0 || r.query("app_id") == null || r.query("app_id").isEmpty()
                    || !query.substring(cut + 15).equals(hmac(r.rawPath() + "?" + query.substring(0, cut), new byte[0]))) {
                r.send(401, error("Invalid signature"));
                return;
            }
            JsonObject m = basicMember(r.header("Authorization"));
            if (m == null) {
                r.send(401, error("Unauthenticated."));
                return;
            }
            int page = Integer.parseInt(r.query("page"));
            int perPage = Integer.parseInt(r.query("per_page"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : list("notifications")) {
                JsonObject n = e.getAsJsonObject();
                if (n.get("member_id").getAsInt() == m.get("id").getAsInt()) rows.add(n);
            }
            rows.sort((a, b) -> str(b, "sent_at").compareTo(str(a, "sent_at")));
            JsonArray out = new JsonArray();
            for (int i = page * perPage; i < Math.min(rows.size(), (page + 1) * perPage); i++) {
                JsonObject n = rows.get(i);
                JsonObject o = new JsonObject();
                o.add("id", n.get("id"));
                o.add("message", n.get("message"));
                o.add("sent_at", dbDate(str(n, "sent_at")));
                o.add("created_at", dbDate(str(n, "sent_at")));
                o.add("updated_at", dbDate(str(n, "sent_at")));
                out.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("page", page);
            o.addProperty("per_page", perPage);
            o.addProperty("total", rows.size());
            o.add("notifications", out);
            r.send(o);
        });
    }
}
