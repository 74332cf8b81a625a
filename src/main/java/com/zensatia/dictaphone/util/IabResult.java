/*
 * Holds a billing response code with a readable message, and counts only
 * IabHelper.BILLING_RESPONSE_RESULT_OK as success.
 */
package com.zensatia.dictaphone.util;

public class IabResult {
 int mResponse;
 String mMessage;
 public IabResult(int response, String message) {
 mResponse = response;
 // A null or whitespace-only message falls back to the code's description alone; otherwise, for
 // example, "Query failed" becomes "Query failed (response: <description>)".
 if (message == null || message.trim().length() == 0) {
 mMessage = IabHelper.getResponseDesc(response);
 } else {
 mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
 }
 }
 public String getMessage() { return mMessage; }
 public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
 public boolean isFailure() { return !isSuccess(); }
 public String toString() { return "IabResult: " + getMessage(); }
}
