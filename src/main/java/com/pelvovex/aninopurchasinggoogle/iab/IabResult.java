package com.pelvovex.aninopurchasinggoogle.iab;

/**
 * The outcome of a billing operation: a response code of the billing service (or one of
 * IabHelper's own negative codes) and a message for the log.
 */
public class IabResult {

	private int response;
	private String message;
	
	public IabResult(int response, String message){
		this.response = response;
		this.message = message + " (" + IabHelper.getResponseDesc(response) + ")";
	}
	
	public int getResponse(){
		return response;
	}
	
	public String getMessage(){
		return message;
	}
	
	public boolean isSuccess(){
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	public boolean isFailure(){
		return !isSuccess();
	}
	
	@Override
	public String toString(){
		return "IabResult: " + message;
	}
}
