package vn.rendanor.flashlighthd.d;

/**
 * This enumeration represents http method
 *
 */
public enum HttpMethod {
	/**
	 * Names are passed as the request method strings.
	 */
	GET, POST
}
