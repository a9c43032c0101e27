package com.ge.predix.mobile.core.authenticationInterface;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class AuthenticationTokenModelTest {

    /** The user name is read from an access token whose body uses the URL-safe alphabet, as JWTs do. */
    @Test
    public void usernameIsReadFromAnAccessTokenWithAUrlSafeBody() {
        // The claims go in the middle of three dot-separated parts, encoded URL-safe and unpadded
        // as in a JWT; the last part is plain text, not a real signature.
        String body = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"user_name\":\"demo\",\"iss\":\"https://localhost/oauth/token?zid=uaa\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject payload = new JSONObject().put("access_token", "e30." + body + ".signature");
        assertEquals("demo", new AuthenticationTokenModel(payload).getUsername());
    }
}
