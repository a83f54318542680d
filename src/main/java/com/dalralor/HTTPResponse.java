/*
 * Holds a response body and status code; they are set only by the constructor and read through
 * package-private getters.
 */
package com.dalralor;

public class HTTPResponse
{
	private byte[] responseData = null;
	private int responseCode = -1;
	
    public HTTPResponse(byte[] responseData, int responseCode) 
    {
    	this.responseData = responseData;
    	this.responseCode = responseCode;
    }

	byte[] getResponseData() {
		return responseData;
	}

	int getResponseCode() {
		return responseCode;
	}
}
