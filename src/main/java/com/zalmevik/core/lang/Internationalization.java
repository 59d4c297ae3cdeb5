/*
 * Switches the app's language and refreshes on-screen labels by reflection. changeLang resolves a
 * language, with Chinese used when the value is blank. It stores the language in private
 * preferences, makes it the default Locale and applies it to the host activity's resources, then
 * passes each given object to setFinish. setFinish scans that object's underscore-prefixed
 * EditText or TextView fields and sets each one's text from the string resource named after the
 * field minus the underscore. loadLocale reads the stored language and applies it. The host
 * activity is taken from Main.activity when the object is constructed.
 */
package com.zalmevik.core.lang;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.utils.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * UI、string多语言实现类
 */
public class Internationalization extends Fragment{

	public static final String COMMON_PREFERENCE_TAG = "CommonPrefs";
	public static final String LANGUAGE_TAG = "language";
	public static final String LANGUAGE_OF_CHINESE_TAG = Locale.CHINESE.getLanguage();

	/**
	 * This prefix marks fields that setFinish fills. getStringResource drops its single character
	 * to get the R.string name.
	 */
	public static final String INTERNATIONAL_PROPERTY_NAMING_TAG = "_";

	private Locale myLocale;

	private Activity internationalizationActivity;

	private Object activityObj;



	public Internationalization(){
		// saveLocale, loadLocale and changeLang all reach preferences and resources through this
		// activity.
		setInternationalizationActivity(Main.activity);
	}

	@SuppressWarnings("static-access")
	public <T> void setFinish(T obj) {
		setActivityObj(obj);
		// Only the object's own class is scanned; inherited fields are not.
		Field[] fields = obj.getClass().getDeclaredFields();

		for (Field field : fields) {
			String typeNameOfOrig = field.getType().getName();
			String fieldNameOrig = field.getName();

			try {
				if (StringUtils.startsWith(fieldNameOrig, INTERNATIONAL_PROPERTY_NAMING_TAG)) {
					if (!Modifier.isPublic(field.getModifiers())) {
						// Non-public fields are opened so field.get can read the view instance.
						field.setAccessible(true);
					}
					// This is a substring match that ignores case, so android.widget.TextView
					// matches, and so does any type name containing either word.
					if (StringUtils.containsIgnoreCase(typeNameOfOrig, "edittext")
							|| StringUtils.containsIgnoreCase(typeNameOfOrig, "textview")) {
						//组装String resource setter方法名
						String setMethodName = ReflectionUtils.getWriteMethodName("text");
						Log.i("fieldNameOrig", "fieldNameOrig=" + fieldNameOrig);
						Log.i("typeNameOfOrig", "typeNameOfOrig=" + typeNameOfOrig);
						// The text setter taking a CharSequence is found on the field's declared
						// type. For a field named _title, the text comes from R.string.title.
						Method setMethod=ReflectionUtils.getDeclaredMethodByClazz(field.getType(), setMethodName, CharSequence.class);
						setMethod.invoke(field.get(obj), getStringResource(fieldNameOrig));
					}
				}

			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
	}

	@SuppressWarnings("static-access")
	private String getStringResource(String prpertyname) {

		Class<R.string> string =  R.string.class;
		Field field;
		// On any lookup failure the empty string is returned, so the view's text is set to blank.
		String propertyValue = "";

		try {
			Log.i("", "prpertyname=" + prpertyname.substring(1));
			field = string.getDeclaredField(prpertyname.substring(1));
			//视图中的变量名带有_前缀，真实属性名要去除_前缀再去R中取值
			propertyValue = this.getResources().getString(field.getInt(null));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return propertyValue;
	}


	/**
	 * 存储设置语言
	 * @param lang
	 */
	public void saveLocale(String lang) {
		Log.i("", "getInternationalizationActivity() == null?" + String.valueOf(getInternationalizationActivity() == null));

		SharedPreferences prefs = this.getInternationalizationActivity().getSharedPreferences(
				COMMON_PREFERENCE_TAG,
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LANGUAGE_TAG, lang);
		// commit writes the preference synchronously before returning.
		editor.commit();
	}


	/**
	 * 读取保存语言
	 */
	public void loadLocale() {
		SharedPreferences prefs = this.getInternationalizationActivity().getSharedPreferences(COMMON_PREFERENCE_TAG,
				Activity.MODE_PRIVATE);
		// A missing entry gives an empty string, which changeLang turns into Chinese.
		String language = prefs.getString(LANGUAGE_TAG, "");
		changeLang(language);
	}

	/**
	 * 设置语言
	 * @param lang
	 */
	public <T> void changeLang(String lang, T... obj) {

		// Null, empty or whitespace-only input selects Chinese; for example, "  " becomes the
		// Chinese language code.
		if( lang == null || lang.trim().equalsIgnoreCase("") ){
			lang = LANGUAGE_OF_CHINESE_TAG;
		}
		Log.i("myLang", "=" + lang);

		myLocale = new Locale(lang);
		// Saving happens on every call, including calls from loadLocale, so the stored value is
		// always the resolved language.
		saveLocale(lang);

		Locale.setDefault(getMyLocale());
		Configuration config = new Configuration();
		config.locale = getMyLocale();
		// This updates the base context's resources so later string lookups use the new locale.
		// Text already shown stays unchanged until setFinish resets it.
		this.getInternationalizationActivity().getBaseContext().getResources().updateConfiguration(config,
                this.getInternationalizationActivity().getBaseContext().getResources().getDisplayMetrics());
		// These are the objects whose underscore fields get the new strings, usually screens
		// holding views.
		if( obj != null && obj.length > 0 ){
			for (T o : obj) {
				setFinish(o);
			}
		}

	}


	public Locale getMyLocale() {
		return myLocale;
	}

	public void setMyLocale(Locale myLocale) {
		this.myLocale = myLocale;
	}


	public Activity getInternationalizationActivity() {
		return internationalizationActivity;
	}


	public void setInternationalizationActivity(
			Activity internationalizationActivity) {
		this.internationalizationActivity = internationalizationActivity;
	}

	public Object getActivityObj() {
		return activityObj;
	}

	public void setActivityObj(Object activityObj) {
		this.activityObj = activityObj;
	}



}
