// Stand-in for ExoPlayer 2.5's DefaultRenderersFactory (not served by any registry): only the members this app calls.
// The stand-in player renders nothing; its renderers are video (index 0) and audio (index 1), as here.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /** drmSessionManager: the app passes null. */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
