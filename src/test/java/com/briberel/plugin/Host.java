package com.briberel.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

/** Test helper: runs Android's main looper while background work ends, and reads what Unity got. */
public final class Host
{
	private Host()
	{
	}

	public static void await( BooleanSupplier condition )
	{
		long end = System.currentTimeMillis() + 10000;
		while( !condition.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
			{
				fail( "timed out; Unity got " + UnityPlayer.messages );
			}
			shadowOf( Looper.getMainLooper() ).idle();
			try
			{
				Thread.sleep( 5 );
			}
			catch( InterruptedException e )
			{
				throw new AssertionError( e );
			}
		}
	}

	/** Waits for the first Unity message that starts with prefix and returns it. */
	public static String awaitMessage( final String prefix )
	{
		final String[] found = new String[1];
		await( () -> {
			for( String m : UnityPlayer.messages )
			{
				if( m.startsWith( prefix ) )
				{
					found[0] = m;
					return true;
				}
			}
			return false;
		} );
		return found[0];
	}
}
