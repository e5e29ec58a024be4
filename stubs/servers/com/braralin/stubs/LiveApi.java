/* Routes of the API server stand-in: to be written. */
package com.braralin.stubs;

final class LiveApi {
    static void register(ApiServer api) {
    }
}
