package com.briberel.plugin.util;

/**
 * Thrown when IabHelper could not ask Google Play; it carries the failed result.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException( IabResult result )
	{
		super( result.toString() );
		mResult = result;
	}

	public IabResult getResult()
	{
		return mResult;
	}
}
