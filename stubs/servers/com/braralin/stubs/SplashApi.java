/*
 * Routes of the API server stand-in for the splash screen: the update check, the subscription check
 * (checkauth.php), the ads and the device logout. checkauth.php answers each account with the refusal
 * that its data gives and never "1": only a test's own call to grant() lets an account in. A granted
 * account's "slaves" answer is its role ("M": a master); a device that signs in with one of the
 * account's slave tokens (s=, from its master's QR code, or ms=, from its master on the LAN) gets
 * the account's "asSlave" role instead.
 */
package com.braralin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class SplashApi {
    private static final Set<String> granted = new HashSet<>();

    private SplashApi() {
    }

    /** For tests only: checkauth.php lets this account in until reset(). */
    public static synchronized void grant(String account) {
        granted.add(account);
    }

    public static synchronized void reset() {
        granted.clear();
    }

    private static synchronized boolean isGranted(String account) {
        return granted.contains(account);
    }

    static void register(final ApiServer api) {
        api.route("checkupdate.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonArray answer = new JsonArray();
                answer.add(api.object("update"));
                return answer;
            }
        });
        api.route("checkauth.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return checkAuth(api, call);
            }
        });
        api.route("getads.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                return api.data("ads");
            }
        });
        api.route("logoutdevice.php", new ApiServer.Handler() {
            @Override
            public Object handle(ApiServer.Call call) {
                JsonObject account = account(api, call.account());
                if (account == null || !account.has("devices")) return 0;
                for (Iterator<JsonElement> it = account.getAsJsonArray("devices").iterator(); it.hasNext(); ) {
                    if (it.next().getAsJsonObject().get("id").getAsString().equals(call.param("id"))) {
                        it.remove();
                        return 1;
                    }
                }
                return 0;
            }
        });
    }

    /** checkauth.php's answer: the account's refusal from its data, or "1" once a test granted it. */
    private static Object checkAuth(ApiServer api, ApiServer.Call call) {
        String code = call.account();
        JsonObject account = account(api, code);
        if (account != null && account.has("body")) {
            return account.get("body").getAsString();
        }
        JsonObject answer = new JsonObject();
        if (account == null) {
            JsonObject unknown = api.object("accounts").getAsJsonObject("unknown");
            for (String key : unknown.keySet()) answer.add(key, unknown.get(key));
        } else if (isGranted(code)) {
            answer.addProperty("authenticated", "1");
            answer.add("account_expiry", account.get("account_expiry"));
            answer.add("slaves", account.has("asSlave") && (issued(api, "slaveTokens", call.param("s"), code)
                    || issued(api, "masterTokens", call.param("ms"), code)) ? account.get("asSlave") : account.get("slaves"));
            answer.add("rid", account.get("rid"));
        } else {
            for (String key : account.keySet()) {
                if (key.equals("devices")) {
                    // the app reads the device list as a string that holds JSON
                    answer.addProperty("devices", account.get("devices").toString());
                } else if (!key.equals("account_expiry") && !key.equals("slaves") && !key.equals("rid") && !key.equals("asSlave")) {
                    answer.add(key, account.get(key));
                }
            }
        }
        JsonArray array = new JsonArray();
        array.add(answer);
        return array;
    }

    /** Whether SlaveApi issued the token for the account. */
    private static boolean issued(ApiServer api, String kind, String token, String code) {
        synchronized (api) {
            JsonObject tokens = api.object("slave").getAsJsonObject(kind);
            return token != null && tokens.has(token) && tokens.get(token).getAsString().equals(code);
        }
    }

    /** The account's data, or null for a code the server doesn't know. */
    static JsonObject account(ApiServer api, String code) {
        JsonObject accounts = api.object("accounts").getAsJsonObject("accounts");
        return code == null || !accounts.has(code) ? null : accounts.getAsJsonObject(code);
    }
}
