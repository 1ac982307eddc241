/*
 * Stand-in API server, sign-in area: member login, OAuth client-credentials tokens, organisation
 * details and its pictures, device tokens and the password-reset web page. See StubServer for
 * the helpers.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stub.StubServer.*;

final class AuthRoutes {

    /** Access tokens issued by /oauth/token; they stay valid for the life of the JVM. */
    private static final Set<String> TOKENS = new HashSet<>();

    static synchronized boolean isIssued(String token) { return TOKENS.contains(token); }

    static void register(StubServer s) {
        // Basic credentials are checked by r.member(); a wrong password gets the "errors" text the
        // login screen shows in its Snackbar.
        s.get("/api/mobile/v2/member/login", r -> {
            JsonObject m = r.member();
            if (m != null) r.ok(userJson(m));
        });

        s.get("/api/mobile/v2/organisation/details", r -> {
            JsonObject m = r.member();
            if (m == null) return;
            JsonObject org = find(list("organisations"), "id", str(m, "organisation_id"));
            if (org == null) r.fail("Organisation not found.");
            else r.ok(org);
        });

        // The organisation's logo and the news header's background, named by its image_url and
        // background_url: the logo in the branding colour, the background in white.
        s.get("/files/organisation/{file}", r -> {
            String url = baseUrl() + "/files/organisation/" + r.param("file");
            JsonObject org = find(list("organisations"), "image_url", url);
            if (org != null) sendBytes(r, "image/png", png(java.awt.Color.decode(str(org, "branding_hex")), str(org, "name")));
            else if ((org = find(list("organisations"), "background_url", url)) != null) sendBytes(r, "image/png", png(java.awt.Color.WHITE, str(org, "name")));
            else r.send(404, error("Not found."));
        });

        s.post("/oauth/token", r -> {
            Map<String, String> f = r.form();
            JsonObject client = find(list("oauth_clients"), "client_id", f.get("client_id"));
            JsonObject o = new JsonObject();
            if (!"client_credentials".equals(f.get("grant_type"))) {
                o.addProperty("error", "unsupported_grant_type");
                r.send(400, o);
            } else if (client == null || !str(client, "client_secret").equals(f.get("client_secret"))) {
                o.addProperty("error", "invalid_client");
                r.send(401, o);
            } else {
                String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                synchronized (AuthRoutes.class) { TOKENS.add(token); }
                o.addProperty("token_type", "Bearer");
                o.addProperty("expires_in", 31536000);
                o.addProperty("access_token", token);
                r.send(o);
            }
        });

        // The app signs this with the member's credentials, then sends the member id it gets back
        // to /api/store-device-token with an access token.
        s.post("/api/mobile/v2/member/token", r -> {
            JsonObject m = r.member();
            if (m == null || !storeDeviceToken(r, m)) return;
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("member_id", m.get("id").getAsInt());
            r.send(o);
        });

        s.post("/api/store-device-token", r -> {
            if (!r.oauth()) return;
            String id = str(r.json(), "member_id");
            JsonObject m = id.matches("\\d+") ? memberById(Integer.parseInt(id)) : null;
            if (m == null) {
                r.fail("Member not found.");
            } else if (storeDeviceToken(r, m)) {
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                o.addProperty("message", "Device token stored.");
                r.send(o);
            }
        });

        s.get("/password/reset", r -> r.send(200, "text/html; charset=utf-8", html(
                "<h1>Reset password</h1><p>Enter your email address and we will send you a link to reset your password.</p>"
                        + "<form method=\"post\" action=\"/password/reset\"><input type=\"email\" name=\"email\" placeholder=\"Email\" required>"
                        + " <button type=\"submit\">Send password reset link</button></form>")));

        s.post("/password/reset", r -> {
            String email = r.form().get("email");
            JsonObject m = email == null ? null : find(list("members"), "email", email.trim());
            if (m != null) {
                JsonObject req = new JsonObject();
                req.addProperty("member_id", m.get("id").getAsInt());
                req.addProperty("email", str(m, "email"));
                req.addProperty("requested_at", now());
                list("password_resets").add(req);
            }
            r.send(200, "text/html; charset=utf-8", html("<h1>Reset password</h1>"
                    + "<p>If that address belongs to a member, we have emailed a password reset link to it.</p>"));
        });
    }

    /** Keeps one row per device token (a device moves to whoever signs in on it); false after a reply. */
    private static boolean storeDeviceToken(Req r, JsonObject member) throws Exception {
        JsonObject b = r.json();
        String token = str(b, "device_token");
        if (token.isEmpty()) {
            r.fail("The device token field is required.");
            return false;
        }
        JsonArray tokens = list("device_tokens");
        JsonObject row = find(tokens, "device_token", token);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("device_token", token);
            tokens.add(row);
        }
        row.addProperty("member_id", member.get("id").getAsInt());
        row.addProperty("is_android", b.has("is_android") ? b.get("is_android").getAsInt() : 0);
        row.addProperty("product", str(b, "product"));
        row.addProperty("updated_at", now());
        return true;
    }

    private static String html(String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Reset password</title></head><body>" + body + "</body></html>";
    }
}
