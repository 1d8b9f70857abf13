// Stand-in for Google Cloud Messaging (no GCM server here): register makes and returns a new
// registration id, unregister forgets it, getMessageType reads the intent as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging sInstance;

	/** The id that the last register made, null when none or unregistered. */
	public volatile String registrationId;

	public static synchronized GoogleCloudMessaging getInstance( Context context )
	{
		if( sInstance == null )
		{
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	public String register( String... senderIds ) throws IOException
	{
		if( senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty() )
		{
			throw new IOException( "INVALID_SENDER" );
		}
		registrationId = senderIds[0] + ":" + UUID.randomUUID();
		return registrationId;
	}

	public void unregister() throws IOException
	{
		registrationId = null;
	}

	public String getMessageType( Intent intent )
	{
		if( !"com.google.android.c2dm.intent.RECEIVE".equals( intent.getAction() ) )
		{
			return null;
		}
		String type = intent.getStringExtra( "message_type" );
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
