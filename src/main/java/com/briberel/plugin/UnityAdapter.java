/*
 * Sends billing outcomes to Unity as the response code's ordinal, through OnCallback on the game
 * object set by setUnityCallBackObjName; nothing is sent while that name is empty.
 */
package com.briberel.plugin;

import com.unity3d.player.UnityPlayer;

public class UnityAdapter
{
	private static String msGameObjectName = "";

	public enum BILLING_RESPONSE
	{
		NORMAL,
		ERROR,
		CANCEL,
		DID_FINISH_REQUEST,
		FINISH_TRANSACTIONS,
		START_PURCHASING,
		UPDATE_TRANSACTIONS,
		ERR_REQUEST,
		ERR_TRANSACTIONS,
		ERR_RECEIPT,
		ERR_TRANSACTIONS_ADD
	};

    public static void setUnityCallBackObjName( String gameObjectName )
	{
		msGameObjectName = gameObjectName;
	}

	public static void sendUnity( BILLING_RESPONSE responseCode )
	{
		if( !"".equals( msGameObjectName ) )
		{
			// Enum order defines the numbers: ERROR arrives as "1", ERR_REQUEST as "7".
			UnityPlayer.UnitySendMessage( msGameObjectName, "OnCallback", String.valueOf( responseCode.ordinal() ) );
		}
	}

}
