/*
 * Fetches app update info, typically on an executor thread, and hands the result to a callback on
 * the thread that constructed the task. setMode must be called before run, because it builds the
 * request, and setCallback must be called before the result is posted. run issues a GET and passes
 * on a parsed AppInfo for status 200 with valid JSON, or null otherwise, then shuts down the given
 * executor.
 */
package vn.rendanor.flashlighthd.d;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import vn.rendanor.flashlighthd.b.AppInfo;
import vn.rendanor.flashlighthd.b.BaseModel;
import vn.rendanor.flashlighthd.c.ApiRequest;
import vn.rendanor.flashlighthd.c.ApiResponse;

public class UpdateTask implements Runnable {
	/**
	 * The endpoint comes from the update.url system property, with a built-in default when it is
	 * unset.
	 */
	private final String url = System.getProperty("update.url", "https://api.updates.example/apps/update");
	private Context context;
	private ExecutorService executor;
	private Callback callback;
	private ApiRequest request;

	private Preferences preferences;
	private Handler handler;
	private UpdateMode mode = UpdateMode.NONE;

	public UpdateTask(Context context, ExecutorService executor) {
		this.context = context;
		this.executor = executor;
		this.preferences = new Preferences(context);
		// The no-argument Handler binds to the constructing thread's Looper, so that thread must
		// have one; notifyCallback posts results there.
		handler = new Handler();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setMode(UpdateMode mode) {
		this.mode = mode;
		switch (mode) {
		case NONE:
			request = new ApiRequest(url, null);
			break;
		case MODE:
			request = new ApiRequest(url, null);
			request.addParam("mode", "test-force");
			break;
		}

	}

	@Override
	public void run() {
		switch (mode) {
		case NONE:
			fetch(AppInfo.class, HttpMethod.GET);
			break;
		case MODE:
			fetch(AppInfo.class, HttpMethod.GET);
			break;
		}
		// Shutdown lets the executor finish queued work but accept no new tasks; a null executor
		// is skipped.
		if (executor != null) {
			executor.shutdown();
		}
	}

	private void fetch(Class<? extends BaseModel> clazz, HttpMethod method) {
		ApiResponse apiResponse = null;
		if (method == HttpMethod.POST) {
			apiResponse = request.post();
		} else {
			apiResponse = request.get();
		}
		String result = apiResponse.getBody();
		int statusCode = apiResponse.getCode();

		Object returnResult = new Object();
		if (statusCode == 200) {
			try {
				Logger.debug("init",result);
				JSONObject jsonObject = new JSONObject(result);
				returnResult = Utils.parseJson(clazz, jsonObject);
			} catch (JSONException e) {
				returnResult = null;
			}
		
		} else {
			returnResult = null;
		}
		notifyCallback(returnResult);
	}


	public void notifyCallback(final Object result) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	public interface Callback {
		public void onResult(Object object);
	}
}
