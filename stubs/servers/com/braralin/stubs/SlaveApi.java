/*
 * Routes of the API server stand-in for master and slave devices: authslave.php gives a
 * known account's master the token that its QR code shows for a slave to scan, getmasterauth.php the
 * 128-character token that the master hands a slave on the LAN. Each token issued is kept in
 * data/slave.json (slaveTokens, masterTokens: token -> account). checkauth.php (SplashApi) reads them
 * only to give a granted account's slave its "asSlave" role: its refusals stay as they are.
 */
package com.braralin.stubs;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

final class SlaveApi {
    private static final SecureRandom random = new SecureRandom();

    private SlaveApi() {
    }

    static void register(final ApiServer api) {
        api.route("authslave.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return issue(api, "slaveTokens", call.account(), hex(bytes(16)));
            }
        });
        api.route("getmasterauth.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) throws NoSuchAlgorithmException {
                byte[] seed = (call.account() + ";" + call.param("u") + ";" + hex(bytes(16))).getBytes(StandardCharsets.UTF_8);
                return issue(api, "masterTokens", call.account(), hex(MessageDigest.getInstance("SHA-512").digest(seed)));
            }
        });
    }

    /** {"token": token}, kept for the account; null (404) for an account the server doesn't know. */
    private static JsonObject issue(ApiServer api, String kind, String account, String token) {
        if (SplashApi.account(api, account) == null) return null;
        synchronized (api) {
            api.object("slave").getAsJsonObject(kind).addProperty(token, account);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return answer;
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}
