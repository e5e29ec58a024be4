/*
 * Drives the player's channel list under Robolectric. The first test starts on a stored last
 * channel and favourites list and opens the list with the centre key. It then checks the bouquet
 * rows, and the label, channel rows and tuning that each bouquet click gives. The second test
 * makes the API answer both list requests with status 500 and checks that only the three fixed
 * bouquet rows remain.
 */
package com.braralin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import com.braralin.R;

import org.junit.Test;

/** The channel list: bouquets (All, Search, Favourites, the server's) and the search box. */
public class ChannelListTest extends LiveCase {
    @Test
    public void bouquetsSearchAndFavouritesFillTheListAndTuneItsFirstChannel() throws Exception {
        // Favourites are stored as a comma list of channel ids that ends in a comma.
        start("lastchannel", "1", "favorite_channels_list", "5,1,");
        waitPlaying(1);
        // Lets the info bar shown at start-up hide before the centre key opens the list.
        later(5000);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(shown(R.id.ch_list));
        assertEquals("All channels|Search|Favourite channels|News|Movies|Music|Documentary|", rows(R.id.bqtlist));

        // Row 4 is Movies: the click relabels and refills the channel list and tunes its first
        // row, Cinema One, which is channel 2.
        clickRow(R.id.bqtlist, 4);
        assertEquals("TV - Movies", text(R.id.lbl_chlist));
        assertEquals("Cinema One|Late Movies|", rows(R.id.chlist));
        waitPlaying(2);

        clickRow(R.id.bqtlist, 2);
        assertEquals("TV favourites", text(R.id.lbl_chlist));
        assertEquals("News 24|Arts Channel|", rows(R.id.chlist));

        // Robolectric's activity reports the focus it is told (the bouquet row clicked)
        shadowOf(player).setCurrentFocus(view(R.id.bqtlist));
        // Search is row 1. It shows the search box, and the filter ignores case, so JAZZ matches
        // Jazz Radio.
        clickRow(R.id.bqtlist, 1);
        EditText search = view(R.id.search_chlist);
        assertTrue(shown(R.id.search_chlist));
        search.setText("JAZZ");
        assertEquals("Jazz Radio|", rows(R.id.chlist));
        clickRow(R.id.chlist, 0);
        // The request carries chid=4, so the filtered row still maps back to Jazz Radio's channel
        // id.
        waitRequest("/live/4/stream.ts?token=1234&chid=4");

        // Going back to All channels hides the search box and lists all five channels again.
        clickRow(R.id.bqtlist, 0);
        assertFalse(shown(R.id.search_chlist));
        assertEquals("News 24|Cinema One|Late Movies|Jazz Radio|Arts Channel|", rows(R.id.chlist));
        clickRow(R.id.chlist, 0);
        assertTrue("the playing channel closes the list", !shown(R.id.ch_list) && shown(R.id.channelInfo));
    }

    @Test
    public void errorAnswersForChannelsAndBouquetsLeaveTheListsTheirOwnRows() throws Exception {
        // Both lists fail before start. The adapters still get created, so start's wait ends, but
        // the adapters hold only the built-in rows.
        servers.api.fail("getchannels.php", 500);
        servers.api.fail("getbouquets.php", 500);
        start();
        assertEquals("All channels|Search|Favourite channels|", rows(R.id.bqtlist));
        assertEquals("", rows(R.id.chlist));
    }
}
