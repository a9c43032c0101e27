// Stands in for a host app that already holds an OAuth access token: gets one from the backend stand-in's /oauth/token (password grant) and hands it to the library's token exchange alone.
package stubs.host;

import com.ge.predix.mobile.core.PMTokenAuthentication;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

class TokenSignIn {

    static PMTokenAuthentication authentication(String server, String[] credentials) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/oauth/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoOutput(true);
        String body = "grant_type=password&username=" + URLEncoder.encode(credentials[0], "UTF-8")
                + "&password=" + URLEncoder.encode(credentials[1], "UTF-8");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // An error status (400 and up) makes getInputStream throw before anything is printed.
        JSONObject token = new JSONObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
        System.out.println("token: " + connection.getResponseCode() + " " + token.getString("token_type"));
        return new PMTokenAuthentication(new URI(server), token.getString("token_type"), token.getString("access_token"));
    }
}
