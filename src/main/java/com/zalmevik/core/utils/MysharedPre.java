/*
 * Reads and writes the myShared preferences file and handles logout. Each of the three clear
 * methods removes the stored team and user-info keys and then resets the matching MainApplication
 * fields to logged-out values. clear(ZalmeVikActivity) then shows a toast, starts Main and
 * finishes the caller. The string and int accessors check shared for null, but setWelcomeNotShow,
 * getWelcomeisShow and removeKey use it directly. The clear methods call removeKey, so a non-null
 * Context is needed at construction.
 */
package com.zalmevik.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.core.framework.ZalmeVikActivity;

/**
 * 
 * 操作共享选项作用 
 */
@SuppressWarnings("deprecation")
public class MysharedPre {

	/************************************
	 * 变量
	 ************************************/
	private static final String sharedName = "myShared";
	private Context context;
	private SharedPreferences shared;


	/**
	 * 保存用户数据
	 *
	 * @param key
	 * @param value
	 */
	public void SaveShared(String key, String value) {
		if (shared != null) {
			Log.i(" 保存用户数据到  ", key + "  SharedPreferences");
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * 保存用户数据
	 *
	 * @param key
	 * @param value
	 */
	public void SaveShared(String key, int value) {

		if (shared != null) {
			Log.i(" 保存用户数据到  ", key + "  SharedPreferences with value = " + value);
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(key, value);
			editor.apply();
			editor.commit();
		}
	}

	public void setWelcomeNotShow(boolean isShow){
		// Stores its argument unchanged; only a stored false stops getWelcomeisShow from returning
		// its default of true.
		shared.edit().putBoolean(Constant.WELCOME_ISSHOW,isShow).commit();

	}

	public boolean getWelcomeisShow(){
		return shared.getBoolean(Constant.WELCOME_ISSHOW, true);
	}

	/**
	 * 取得用户保存数据
	 *
	 * @param key
	 * @return
	 */
	public String GetShared(String key) {
		if (shared != null) {
			try {
				String value = shared.getString(key, null);
				Log.i(" 取值用户数据到  ", key + "  SharedPreferences");
				return value;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 取得用户保存数据
	 *
	 * @param key
	 * @return
	 */
	public int GetSharedInt(String key) {
		// Returns 0 both for a missing key and for a key holding a non-int value, whose
		// ClassCastException is swallowed, so callers cannot tell either case from a stored 0.
		int value = 0;
		if (shared != null) {
			try {
				value = shared.getInt(key, 0);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public MysharedPre(Context con) {
		if (con != null) {
			this.context = con;
			// The lock covers only this lookup; the synchronized methods below lock the instance,
			// not the class.
			synchronized (MysharedPre.class) {
				shared = context.getSharedPreferences(sharedName,
						Context.MODE_MULTI_PROCESS);
			}
		}

	}
	public synchronized void clear(ZalmeVikActivity from) {
		removeKey(Constant.PERSISTENCE_KEY_NAME);
		removeKey(MainApplication.KEY_TeamsId);
		removeKey(MainApplication.KEY_TeamsStatu);
		removeKey(MainApplication.KEY_userInfoData);
		Log.i("共享首选项  ", "清除了个人信息");

		// In-memory state is reset after the keys are removed and before navigation, so the app is
		// already logged out when Main starts.
		MainApplication.getInstance().setPersistenceKey(null);
		MainApplication.getInstance().setSessionKey(null);
		// No team and team id -1 are the logged-out values set by every reset here.
		MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
		MainApplication.getInstance().setTeamId(-1);
		MainApplication.getInstance().setUserInfo(null);
		MainApplication.getInstance().isLogin = false;
		Utiles.ShowToast(context, "退出登录");
		// The Intent is built from the last activity on MainApplication's stack but launched from
		// the caller, which is then finished.
		Intent intent = new Intent(MainApplication.getLastStackActivity(), Main.class);
		from.startActivity(intent);
		from.finish();
	}

	/*
	 * 清除缓存数据
	 */
	public synchronized void clear() {

		removeKey(Constant.PERSISTENCE_KEY_NAME);
		removeKey(MainApplication.KEY_TeamsId);
		removeKey(MainApplication.KEY_TeamsStatu);
		removeKey(MainApplication.KEY_userInfoData);
		Log.i("共享首选项  ", "清除了个人信息");

		MainApplication.getInstance().setPersistenceKey(null);
		MainApplication.getInstance().setSessionKey(null);
		MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
		MainApplication.getInstance().setTeamId(-1);
		MainApplication.getInstance().setUserInfo(null);
		MainApplication.getInstance().isLogin = false;
	}

	public void removeKey(String key) {
		SharedPreferences.Editor localEditor = shared.edit();
		localEditor.remove(key).apply();
		localEditor.commit();
	}

	/*
	 * 清除登陆者信息
	 */
	public synchronized void clearUserinfo() {
		// Unlike both clear methods, this keeps PERSISTENCE_KEY_NAME in storage while still
		// nulling the in-memory persistence key.
		removeKey(MainApplication.KEY_TeamsId);
		removeKey(MainApplication.KEY_TeamsStatu);
		removeKey(MainApplication.KEY_userInfoData);
		Log.i("清除了个人信息", "  ");

		MainApplication.getInstance().setPersistenceKey(null);
		MainApplication.getInstance().setSessionKey(null);
		MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
		MainApplication.getInstance().setTeamId(-1);
		MainApplication.getInstance().setUserInfo(null);
		MainApplication.getInstance().isLogin = false;
	}

}
