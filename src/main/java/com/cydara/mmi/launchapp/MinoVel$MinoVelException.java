package com.cydara.mmi.launchapp;

import org.json.JSONObject;

/**
 * An exception carrying a numeric code, a short message key and a readable description, which
 * serialise to JSON for error events.
 */
class MinoVel$MinoVelException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	private static String errorCodeKey = "errorCode";
	private static String errorMessageKey = "errorMessage";
	private static String errorDescriptionKey = "errorDescription";

	public final int errorCode;
	public final String errorMessage;
	public final String errorDescription;

	public MinoVel$MinoVelException(int errorCode, String errorMessage, String errorDescription, Throwable cause)
	{
		// The description doubles as the Throwable message.
		super(errorDescription, cause);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDescription = errorDescription;
	}

	static MinoVel$MinoVelException create(int errorCode, String errorMessage, String errorDescription)
	{
		return new MinoVel$MinoVelException(errorCode, errorMessage, errorDescription, null);
	}

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.putOpt(MinoVel$MinoVelException.errorCodeKey, this.errorCode);
			json.putOpt(MinoVel$MinoVelException.errorMessageKey, this.errorMessage);
			json.putOpt(MinoVel$MinoVelException.errorDescriptionKey, this.errorDescription);
		}
		catch (Exception e)
		{}

		return json;
	}

	/**
	 * A null replacement keeps the stored description.
	 */
	public JSONObject toJson(String newErrorDescription)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.putOpt(MinoVel$MinoVelException.errorCodeKey, this.errorCode);
			json.putOpt(MinoVel$MinoVelException.errorMessageKey, this.errorMessage);
			json.putOpt(MinoVel$MinoVelException.errorDescriptionKey,
					(newErrorDescription == null) ? this.errorDescription : newErrorDescription
					);
		}
		catch (Exception e)
		{}

		return json;
	}

	/**
	 * Adds a "request" object echoing the failed event, but only when a name is given. String and
	 * JSONObject data go in as they are; any other type is stored as its string form.
	 */
	public JSONObject toJson(String newErrorDescription, String eventName, Object eventData)
	{
		JSONObject json = this.toJson(newErrorDescription);

		try
		{
			if (null != eventName)
			{
				JSONObject event = new JSONObject();
				event.putOpt("eventName", eventName);
				if (eventData != null)
				{
					if (eventData instanceof String)
					{
						event.putOpt("eventData", (String) eventData);
					}
					else if (eventData instanceof JSONObject)
					{
						event.putOpt("eventData", (JSONObject) eventData);
					}
					else
					{
						// String concatenation turns the data into its string form.
						event.putOpt("eventData", "" + eventData);
					}
				}

				json.putOpt("request", event);
			}
		}
		catch (Exception e)
		{}

		return json;
	}

	public String toJsonString()
	{
		return this.toJson().toString();
	}

	@Override
	public String toString()
	{
		// The JSON form is prefixed so logs show the exception type.
		return "MinoVelException: " + this.toJsonString();
	}
}
