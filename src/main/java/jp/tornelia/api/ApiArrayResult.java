/*
 * Plain holder handed to the listener. It carries the decoded ApiStructure array, which is null
 * when nothing was decoded, plus a code and an exception that the parse path here leaves unset.
 */
package jp.tornelia.api;

import android.R;

public class ApiArrayResult {
	private int mCode;
	private ApiDataStructure.ApiStructure[] result;
	private Exception exception;
	public void setApiData(ApiDataStructure.ApiStructure[] response) {
		this.result = response;
	}
	public ApiDataStructure.ApiStructure[] getApiData() {
		return result;
	}
	public void setCode(int code) {
		this.mCode = code;
	}
	public int getCode(R.integer none) {
		return mCode;
	}
	public void setException(Exception e) {
		this.exception = e;
		
	}
	public Exception getException() {
		return this.exception;
	}
}
