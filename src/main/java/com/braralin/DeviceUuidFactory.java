package com.braralin;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id for this device: made once from ANDROID_ID (or at random when there is none) and
 * kept in its own preferences file, so it stays the same across starts.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final UUID uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(PREFS_DEVICE_ID, null);
        // A stored id wins, so the value never changes once it has been written, even if
        // ANDROID_ID does.
        if (id != null) {
            uuid = UUID.fromString(id);
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The same ANDROID_ID always gives the same name-based UUID, so clearing the file
            // gives the same id back; only the random fallback differs.
            uuid = androidId != null
                    ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                    : UUID.randomUUID();
            prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
