/*
 * Stand-in for the app's version server, for runs and tests on this machine only: not the real
 * service. Started as `java stubs/VersionServer.java <port> <version> [private key, base64 PKCS#8]`
 * (Java's single-file launch), it listens on 127.0.0.1 only. For each POST to /version_check it
 * reads the form body, decrypts "sign" (RSA/ECB/PKCS1Padding, in 256-byte blocks) with its private
 * key, checks that it reads "<millis>&happyevents", and answers {"code":200,"desc":"<version>"};
 * a missing sign gets code 400 and one that does not decrypt to that form code 403, each with a
 * reason. The built-in private key belongs to the public key the app builds from MainActivity's
 * literal and R.string.app_data_pub; another key given on the command line refuses the app's signs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;

public class VersionServer {

    private static final String PRIVATE_KEY =
            "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCzGmNRaBVcwIUhcX+oG7wJ8otKjcC/n31rG11TFqP3Le/u" +
            "sSwwKEk7zBbtBI636gPKtVzXRMnFeDAE8L1XJn2QoVNLkmREQm94MgcE4rrCEzaFQCK2KtNSUc+eUBQc7G1IyuvBzELGHmx6" +
            "RK1NwdLFZ7Ne4YT2m9iZoWRPLbWmW+sw6iNHJXA3y5JW71ooLgr08GRasISlPTevxR7QffUam40P43drkd+nzi+adbph/tqw" +
            "jBob0kRVlsZ+T73sXdUxeEif24Gx5SGwqZKjzmNp2CxSyDjaF31ntQTPwcV7u6qorNhOr/ngm3mtvv9xOqkDmBRXcj+T0mbU" +
            "gXDN3oYrAgMBAAECggEAbcVDj/ZR+XoJXnj4u6jb8+DS3EvLEecHcGjiJvWeYvWls06lfZKDaAHrHzOG4VOtJUVI9Ks1WzER" +
            "hUWjVlHB7a3iplO/3lI1jZ5jzOvFeQNbjAnF/I583FxF+oqr+Roy1MWB/1JYrqKg68NB0IF11AV92y4vVxIni+lt2FV0mtN9" +
            "vszTEwXPWvGknlH5d4cdgW+E5a/NzTYYicDpPhLJE/82143GuVpcEsR8MZEjyL/3xowtZOi2Mlhleu5c8ZBXZMCTdOBcQOpp" +
            "7QxKl1vK5SE2gVB1VI0rIuyMEqDhDI+eQC4IHchjckuhLpHZua1/4WqfXz05HJxDo6OQ6FBuWQKBgQDCgKaLIpcF6QeLZ1Cn" +
            "/fcBNr4j6TD+3imTwmLoOC9u/YPzXACcbzn5lJAXEgkRu2e67VNSt/yMBKfsEvFwgSBmr9jbEoj9zZmWSZWMTXB58CHndJ2N" +
            "4iL8k/yU82JL3iY4KVIMn9KrLA3T6vjLnZb8Gr+5JbjVrVB5hUQjQ1RAfQKBgQDru0euMhm6k2NW06MOhL0qdd7zCyf32tj+" +
            "dlatbUrj3HoVQ90NyYV6f3WNC2bh2+fDY8YxKYfHc9yeuwLiH5LApWCv26CBbGuL3W5C81dNGtMCS15bumdxZX6i/lFkVP4z" +
            "lkcoRuEfpw3R2caNFStMMaHnQBlOM+WwJq2KjEwJxwKBgQCB0ZhXOUkPms98TgLZfXrFhqI2Gcin8+RQSOf3ErkmHXNalMeb" +
            "oelSGcRqgZEoEqtTal+40DBxzBHAUYxwiN71at0UqzRgIkAmvQph0LYHzSzz7TPTpWGwr51gVWoANU/RIFMxNeNIeGjqTuSs" +
            "EozZy4i3rOPHSpxx327xEllDiQKBgCofojR3kW9srQCz+tw6Tg9LVta5dJ/uxH3cKar977b+C/bG1LaE/0wfgKL+mZjckfKx" +
            "XpYkZLX4d0EKC/7aQ4AXTUq/hVP7StCIdg6Sq1QE6hXr3+WmTpvN1i5MIcE7Ct2vCfIhkFL2qBqKvtcxJDaOW+8V3i/CSFYM" +
            "40/xuBi7AoGAWdUCJkRjxqF/hh3BR4+Sr4H1V8Ise2OT8Lub4g5Zxqhtn4CMUqSYew41U5jgZsmDs6zMANVuDeUtiGat30vg" +
            "XMBMfy5sEpf+vDSV2uSj9ALNv6zkMG5J08CBx0osahc5qpxyMm1dFXjtYRg0ki8Yk+OkHZtOvxpI2dbka+zlieY=";

    private static final int BLOCK = 256;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/VersionServer.java <port> <version> [private key]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(args.length > 2 ? args[2] : PRIVATE_KEY)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version_check", exchange -> answer(exchange, key, version));
        server.start();
        System.out.println("version stand-in on http://127.0.0.1:" + port + "/version_check reports " + version);
    }

    private static void answer(HttpExchange exchange, PrivateKey key, String version) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sign = null;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("sign")) {
                sign = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        int code;
        String desc;
        if (sign == null || sign.isEmpty()) {
            code = 400;
            desc = "missing sign";
        } else if (decrypt(key, sign).matches("\\d+&happyevents")) {
            code = 200;
            desc = version;
        } else {
            code = 403;
            desc = "bad sign";
        }
        byte[] out = ("{\"code\":" + code + ",\"desc\":\"" + desc.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * The plain text of a sign, or "" when it is no base64 or does not decrypt with this key.
     */
    private static String decrypt(PrivateKey key, String sign) {
        try {
            byte[] data = Base64.getDecoder().decode(sign);
            if (data.length == 0 || data.length % BLOCK != 0) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            StringBuilder plain = new StringBuilder();
            for (int i = 0; i < data.length; i += BLOCK) {
                plain.append(new String(cipher.doFinal(Arrays.copyOfRange(data, i, i + BLOCK)), StandardCharsets.UTF_8));
            }
            return plain.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
