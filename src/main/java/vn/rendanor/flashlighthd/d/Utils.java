/*
 * Static helpers for the UI and for responses: a two-step cross-fade between layouts, a one-shot
 * battery level and temperature readout, and a reflective JSON mapper. The mapper fills the public
 * fields of BaseModel subclasses, recursing into nested objects and lists. Errors inside the
 * mapper are logged or printed rather than thrown, so callers get a partly filled instance instead
 * of an exception.
 */
package vn.rendanor.flashlighthd.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.rendanor.flashlighthd.R;
import vn.rendanor.flashlighthd.b.BaseModel;

public class Utils {
	/**
	 * The fade-out runs on fromView first; its end listener hides fromView and starts the fade-in.
	 * The fade-in's start listener makes toView visible, so the two animations run one after the
	 * other.
	 */
	public static void crossFade(Context context, final LinearLayout fromView,
			final LinearLayout toView) {
		final Animation animationFadeOut = AnimationUtils.loadAnimation(
				context, R.anim.anim_gone);
		final Animation animationFadeIn = AnimationUtils.loadAnimation(
				context, R.anim.anim_visiblity);
		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fromView.setVisibility(View.GONE);
				toView.startAnimation(animationFadeIn);
			}
		});
		animationFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				toView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// nothing
			}
		});

		fromView.startAnimation(animationFadeOut);
		fromView.setVisibility(View.GONE);
	}

	public static void showBatteryInfo(final Context context,
			final TextView tvLevel, final TextView tvTemperature) {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Unregistering on the first delivery makes this a one-shot read; because the
				// battery broadcast is sticky, registerReceiver delivers the latest one right
				// away.
				ctx.unregisterReceiver(this);
				
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				
				int level = -1;
				// Level is scaled to a percentage, so level 45 of scale 50 gives 90; missing or
				// invalid extras leave -1, which shows as -1%.
				if(rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				
				// The extra is divided by ten, so a reported 312 displays as 31.2; when the extra
				// is absent it reads 0.
				float temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
				tvLevel.setText( level + "%");
				tvTemperature.setText(ctx.getString(R.string.txt_tem, temperature));
			}
		};
		
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	private static final Hashtable<String, SoftReference<Typeface>> typefaceCache = new Hashtable<String, SoftReference<Typeface>>();

	/**
	 * Returns the first type argument of a generic field, e.g. AppInfo for List<AppInfo>.
	 * Non-generic fields yield Boolean.class, which parseJson then skips as not a BaseModel.
	 */
	public static Class<?>  getElementType(Field field) {
		Class<?> cls = Boolean.class;
		if (ParameterizedType.class.isAssignableFrom(field.getGenericType()
				.getClass())) {
			ParameterizedType pt = (ParameterizedType) field.getGenericType();
			cls = (Class<?>) pt.getActualTypeArguments()[0];
		}
			
		return cls;
	}

	public static Object parseJson(Class<? extends BaseModel> clazz,
			JSONObject jsonObject) {
		Object currentInstance = new Object();
		try {
			// This needs a public no-argument constructor; if creation fails, the outer catch logs
			// the error and a plain Object is returned.
			currentInstance = clazz.newInstance();
			// Get fields of currentItem;
			Field[] fields = clazz.getFields();
			// A class with no public fields comes back as a bare new instance.
			if (fields == null || fields.length <= 0) {
				return currentInstance;
			}
			label_for: for (Field field : fields) {
				/* if json object does't contain this field, continue */
				try {
					/* check if field exists */
					if (!jsonObject.has(field.getName().trim())) {
						continue label_for;
					}

					/* basic for String, Integer, other JSONObject type field */
					Class fieldType = field.getType();
					// Only String and primitive int are read as plain values. Any other
					// non-collection type, including Integer or long, goes to the nested-object
					// branch, where a JSON value that is not an object throws and the field keeps
					// its default.
					if (fieldType == String.class) {
						field.set(currentInstance,
								jsonObject.getString(field.getName().trim()));
						continue label_for;
					} else if (fieldType == Integer.TYPE) {
						field.set(currentInstance,
								jsonObject.getInt(field.getName().trim()));
						continue label_for;
					} else if (!Collection.class.isAssignableFrom(fieldType)) {
						JSONObject jsonObjectChild = jsonObject
								.getJSONObject(field.getName());
						if (jsonObjectChild != null) {
							// The recursion passes the field's declared type, so that class also
							// needs a public no-argument constructor.
							Object object = parseJson(fieldType,
									jsonObjectChild);
							field.set(currentInstance, object);

						}
						continue label_for;
					}

					Class c = getElementType(field);

					/*
					 * if not subclass of basemodel, doesn't work with this
					 * object
					 */
					if (!BaseModel.class.isAssignableFrom(c))
						continue label_for;

					/* parse a list of object */

					if (!jsonObject.has(field.getName()))
						continue label_for;
					// A JSON array becomes a list with one parsed element per entry; if the value
					// is not an array, the catch wraps a single object in a one-element list.
					try {
						// parse as if field objects are array of object
						JSONArray jsonArray = jsonObject.getJSONArray(field
								.getName());
						List<BaseModel> jsonObjects = new ArrayList<BaseModel>();
						for (int i = 0; i < jsonArray.length(); i++) {
							BaseModel object = (BaseModel) parseJson(c,
									jsonArray.getJSONObject(i));
							jsonObjects.add(object);
						}
						field.set(currentInstance, jsonObjects);
						
					} catch (Exception e) {
						logError(e);
						// parse as if fields object is object
						JSONObject jsonObject1 = jsonObject
								.getJSONObject(field.getName());
						List<BaseModel> jsonObjects = new ArrayList<BaseModel>();

						if (jsonObject1 != null) {
							BaseModel jsonObjectChild = (BaseModel) Utils
									.parseJson(c, jsonObject1);
							jsonObjects.add(jsonObjectChild);
							field.set(currentInstance, jsonObjects);
						}
					}

				} catch (Exception e) {
					// Any failure on one field is printed and leaves that field unset, and the
					// loop moves on to the next field.
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			logError(e);
		}
		return currentInstance;
	}

	/**
	 * Logs the localized message, or the exception's toString when it has none, under a fixed tag.
	 */
	public static void logError(Exception e) {
		if (e.getLocalizedMessage() != null) {
			Logger.error("myGold ",e.getLocalizedMessage());
		} else {
			Logger.error("myGold",e.toString());
		}
	}	
	
}
