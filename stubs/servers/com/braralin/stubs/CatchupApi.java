/* Routes of the API server stand-in: to be written. */
package com.braralin.stubs;

final class CatchupApi {
    static void register(ApiServer api) {
    }
}
