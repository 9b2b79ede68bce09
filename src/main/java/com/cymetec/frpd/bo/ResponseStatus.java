package com.cymetec.frpd.bo;

/**
 * Holds a parser call's outcome as a SUCCESS or FAILURE code with a message.
 */
public class ResponseStatus
{
	public RESPONSE_STATUS	statusCode;
	public String			message;

	public static enum RESPONSE_STATUS
	{
		SUCCESS
		,FAILURE
	}




	public ResponseStatus()
	{
	}




	public ResponseStatus(final RESPONSE_STATUS pStatCode, final String pMsg)
	{
		this.statusCode = pStatCode;
		this.message = pMsg;
	}




	/**
	 * For successful execution of method call.
	 */
	public boolean isCallSuccessful()
	{
		// With the no-argument constructor, statusCode stays null and this returns false.
		return this.statusCode == RESPONSE_STATUS.SUCCESS;
	}
}
