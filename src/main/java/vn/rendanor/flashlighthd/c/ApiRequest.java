/*
 * Builds and sends one form-encoded HTTP request with HttpURLConnection and wraps the outcome in
 * an ApiResponse. The constructor splits any query off the URL into the parameter map, and
 * addParam adds or overwrites entries. get or post then turns the map into a key-sorted, UTF-8
 * percent-encoded string, which goes into the URL for GET or into the body for POST. Connection
 * and I/O failures come back as responses rather than exceptions: 502 for connection errors, 405
 * for an unknown method, and error statuses carry the error stream text.
 */
package vn.rendanor.flashlighthd.c;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import vn.rendanor.flashlighthd.d.HttpMethod;
import vn.rendanor.flashlighthd.d.Logger;

public class ApiRequest {

	/**
	 * Connect and read timeouts in milliseconds, applied to every connection that execute opens.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 10000;
	/**
	 * Parameters keyed by name; adding a name again keeps only the last value.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private String url;
	private String body;

	public ApiRequest(String url, String context) {
		this.url = url;

		try {
			URI uri = new URI(url);
			this.url = String.format("%s://%s%s", uri.getScheme(), hostAndPort(uri),
					uri.getRawPath());

			String query = uri.getQuery();
			if (query == null)
				return;
			String[] keyValues = query.split("&");
			for (String keyValue : keyValues) {
				// A split limit of 2 keeps any further = inside the value, so k=a=b gives k mapped
				// to a=b; a key with no = gets an empty value.
				String[] pair = keyValue.split("=", 2);
				addParam(pair[0], pair.length > 1 ? pair[1] : null);
			}
		} catch (URISyntaxException e) {

		} catch (Exception e) {		}
	}

	/**
	 * Null values become empty strings, so buildQuery never hands URLEncoder a null value and such
	 * a pair encodes as name=.
	 */
	public void addParam(String name, String value) {
		if (value == null) {
			value = "";
		}
		params.put(name, value);
	}

	public ApiResponse get() {
		Logger.debug("ApiResponse", "get ok");
		return execute(HttpMethod.GET.name());
	}

	public ApiResponse post() {
		return execute(HttpMethod.POST.name());
	}

	/**
	 * The parameter map is read and not cleared, so calling get or post again resends the same
	 * parameters.
	 */
	private ApiResponse execute(String method) {
		Logger.debug("ApiResponse", "request ok");
		HttpURLConnection conn = null;

		/* Prepare params */
		String encodedParam = buildQuery(method, params);
		if (method.equals(HttpMethod.GET.name())) {
			// An empty parameter map still leaves a trailing ? on the URL.
			String urlString = String.format("%s?%s", url, encodedParam);
			try {
				URL url = new URL(urlString);
				Logger.debug("ApiRequest", "URL " + url);
				conn = (HttpURLConnection) url.openConnection();
			} catch (MalformedURLException e) {
				return new ApiResponse(HttpURLConnection.HTTP_BAD_GATEWAY,
						e.getMessage());
			} catch (IOException e) {
				return new ApiResponse(HttpURLConnection.HTTP_BAD_GATEWAY,
						e.getMessage());
			}
		} else if (method.equals(HttpMethod.POST.name())) {
			// The body is the same sorted, encoded string that a GET would append to the URL.
			body = encodedParam;
			try {
				URL url = new URL(this.url);
				conn = (HttpURLConnection) url.openConnection();
				Logger.debug("ApiRequest", "URL " + url);
				System.out.println("data " + body);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; application/json");
				// Percent-encoding leaves only ASCII, so this byte count equals the character
				// count and matches what writeBytes sends, one byte per char.
				conn.setRequestProperty("Content-Length",
						Integer.toString(body.getBytes().length));
				conn.setRequestProperty("Content-Language", "en-US");
				conn.setUseCaches(false);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);

				/* Send request */
				DataOutputStream wr = new DataOutputStream(
						conn.getOutputStream());
				wr.writeBytes(body);
				wr.flush();
				wr.close();
			} catch (MalformedURLException e) {
				// handle null url case
				return new ApiResponse(HttpURLConnection.HTTP_BAD_GATEWAY,
						e.getMessage());
			} catch (IOException e) {
				return new ApiResponse(HttpURLConnection.HTTP_BAD_GATEWAY,
						e.getMessage());
			}
		} else {
			// Only GET and POST are handled; any other name returns 405 without opening a
			// connection.
			return new ApiResponse(HttpURLConnection.HTTP_BAD_METHOD,
					"Unknown method");
		}
		// A GET connects only at getResponseCode, so these cover it; a POST sets them before sending.
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);

		
		// Stays 502 when no status line can be read, for example on a timeout or a refused
		// connection.
		int statusCode = HttpURLConnection.HTTP_BAD_GATEWAY;
		try {
			statusCode = conn.getResponseCode();
			Logger.debug("ApiRequest", "status code " + statusCode);
		} catch (IOException e) {
			Logger.debug("ApiRequest", "IOException text " + e.getMessage());
		}
		String result = null;
		try {
			// For error statuses getInputStream throws, so the body is the server's error text, or
			// the exception message when there is none.
			result = readStream(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			InputStream error = conn.getErrorStream();
			result = error != null ? readStream(error) : e.getMessage();
		}
		Logger.debug("ApiResponse", "request final ok");
		return new ApiResponse(statusCode, result);
	}

	/**
	 * TreeMap orders keys by String.compareTo, so uppercase names come before lowercase ones, e.g.
	 * Z before a.
	 */
	protected List<NameValuePair> toNameValuePairs(Map<String, String> params) {
		// Sort keys and use it to sign request
		SortedMap<String, String> sortedParams = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sortedParams.put(entry.getKey(), entry.getValue());
		}

		List<NameValuePair> pairs = new LinkedList<NameValuePair>();
		for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}

	/**
	 * Example: params {b: "x y", a: "1"} give a=1&b=x%20y. URLEncoder turns spaces into + and a
	 * literal + into %2B, so the later replace changes only the encoded spaces.
	 */
	protected String buildQuery(String httpMethod,
			Map<String, String> paramsMap) {
		List<NameValuePair> params = toNameValuePairs(paramsMap);
		StringBuilder query = new StringBuilder();
		boolean first = true;
		for (NameValuePair pair : params) {
			if (!first) {
				query.append("&");
			} else {
				first = false;
			}

			try {
				query.append(String.format("%s=%s",
						URLEncoder.encode(pair.getName(), "UTF-8"),
						URLEncoder.encode(pair.getValue(), "UTF-8")));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String encodedString = query.toString();
		encodedString = encodedString.replace("+", "%20");
		StringBuilder message = new StringBuilder();
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}

		if (uri != null && uri.getHost() != null) {
			message.append(httpMethod + "\n");
			message.append(hostAndPort(uri) + "\n");
			message.append(pathOf(uri) + "\n");
		}
		message.append(encodedString);
		return encodedString;
	}

	/**
	 * Lines are joined with no separator, so line breaks in the response are dropped; on a read
	 * error it returns whatever was read up to that point.
	 */
	private String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	private String pathOf(URI uri) {
		// Returns the decoded path, or an empty string when the URI has none.
		String path = "";
		if (uri.getPath() != null) {
			path += uri.getPath();
		}
		return path;
	}

	/**
	 * Lowercases the host and appends :port only when a port is explicit, since getPort returns -1
	 * otherwise. A URI without a host throws here, which the constructor catches.
	 */
	protected String hostAndPort(URI uri) {
		String host = uri.getHost().toLowerCase();
		int port = uri.getPort();
		if (port != -1) {
			return host + ":" + port;
		}
		return host;
	}
}
