// Stand-in for ExoPlayer 2.5's HlsMediaSource (not served by any registry): only the members this app calls.
// It loads the playlist: a master playlist's variants become the video group (renderer 0) and each
// audio rendition an audio group (renderer 1); a media playlist is one video stream of unknown format.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /** eventHandler and eventListener: the app passes null for both. */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TrackGroupArray[] load() throws IOException {
        List<String> lines = new ArrayList<>();
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(dataSource.open(uri), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } finally {
            dataSource.close();
        }
        // Only the playlist is fetched, never segments, so a stream whose segments fail still
        // loads, unlike ExoPlayer.
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new IOException("Input does not start with the #EXTM3U header: " + uri);
        }
        List<Format> variants = new ArrayList<>();
        List<TrackGroup> audioGroups = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> attributes = parseAttributes(line);
                String resolution = attributes.get("RESOLUTION");
                int height = resolution == null ? Format.NO_VALUE
                        : Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                String bandwidth = attributes.get("BANDWIDTH");
                int bitrate = bandwidth == null ? Format.NO_VALUE : Integer.parseInt(bandwidth);
                variants.add(new Format(null, bitrate, height, null));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> attributes = parseAttributes(line);
                if ("AUDIO".equals(attributes.get("TYPE"))) {
                    audioGroups.add(new TrackGroup(new Format(attributes.get("NAME"), Format.NO_VALUE,
                            Format.NO_VALUE, attributes.get("LANGUAGE"))));
                }
            }
        }
        if (variants.isEmpty()) {
            variants.add(new Format(null, Format.NO_VALUE, Format.NO_VALUE, null));
        }
        return new TrackGroupArray[] {
                new TrackGroupArray(new TrackGroup(variants.toArray(new Format[0]))),
                new TrackGroupArray(audioGroups.toArray(new TrackGroup[0]))};
    }

    private static Map<String, String> parseAttributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }
}
