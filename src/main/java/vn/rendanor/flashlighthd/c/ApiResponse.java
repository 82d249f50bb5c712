/*
 * Holds the HTTP status code and body text that ApiRequest returns; neither changes after
 * construction.
 */
package vn.rendanor.flashlighthd.c;

public class ApiResponse {
	private int code;
	private String body;

	public ApiResponse(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public String getBody() {
		return this.body;
	}

	public int getCode() {
		return code;
	}
}
