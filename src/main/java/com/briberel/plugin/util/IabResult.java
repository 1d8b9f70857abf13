package com.briberel.plugin.util;

/**
 * The outcome of a billing operation: a response code of Google Play's billing API (0 is success)
 * or one of IabHelper's own negative codes, and a message for the log.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult( int response, String message )
	{
		mResponse = response;
		mMessage = message;
	}

	public int getResponse()
	{
		return mResponse;
	}

	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
