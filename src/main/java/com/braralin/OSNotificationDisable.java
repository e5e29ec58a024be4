/*
 * Decides, for each received push, whether to display it with a red accent color set through a
 * builder extender, or to drop it, based on its additional data.
 */
package com.braralin;

import android.support.v4.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;

import java.math.BigInteger;

public class OSNotificationDisable extends NotificationExtenderService
{
	// Shows the notification only when its payload has "notify" set; returning true suppresses it
	@Override
	protected boolean onNotificationProcessing( OSNotificationReceivedResult notification )
	{
		JSONObject json = notification.payload.additionalData;
		// A missing "notify" key falls back to false, so such pushes are dropped.
		if( json.optBoolean( "notify", false ) )
		{
			OverrideSettings overrideSettings = new OverrideSettings();
			overrideSettings.extender = new NotificationCompat.Extender()
			{
				@Override
				public NotificationCompat.Builder extend( NotificationCompat.Builder builder )
				{
					String value = "FF0000";
					// Parsing "FF0000" in base 16 gives 16711680 (0xFF0000), whose top alpha byte
					// is zero.
					return builder.setColor( new BigInteger( value, 16 ).intValue() );
				}
			};
			displayNotification( overrideSettings );
		}
		else
		{
			return true;
		}
		return false;
	}
}
