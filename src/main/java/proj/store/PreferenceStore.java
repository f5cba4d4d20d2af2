/*
 * Stores typed values by key in one private SharedPreferences file, through a single instance that
 * is created on first use. setApplication must run before the first getInstance, because the
 * instance takes its preferences handle from the static app field when it is built.
 */
package proj.store;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static final String SHARE_PREFERENCE_PATH = "share_preference";
    private static PreferenceStore instance = null;
    private static Application app = null;
    /**
     * Runs while the constructor runs, so app must already be set; if app is still null the first
     * getInstance throws NullPointerException.
     */
    private SharedPreferences sp = app.getSharedPreferences(
        SHARE_PREFERENCE_PATH, Context.MODE_PRIVATE);

    // 不允许外部初始化
    private PreferenceStore() {
    };

    // 获取唯一的对象实例
    public static PreferenceStore getInstance() {
        if (null == instance) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    // 设置应用程序的上下文环境，用于与Android相关接口的交互
    public static void setApplication(Application application) {
        app = application;
    }

    public boolean contain(String key) {
        return sp.contains(key);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public float getFloat(String key) {
        return sp.getFloat(key, 0.0F);
    }

    public int getInt(String key) {
        // A missing key reads as -1, so a stored -1 looks the same as a missing key unless contain
        // is checked first.
        return sp.getInt(key, -1);
    }

    public String getString(String key) {
        // A missing key reads as null; the other getters return false or 0.0F in that case.
        return sp.getString(key, null);
    }

    public void put(String key, float value) {
        // Each put or remove opens its own editor, so each call is one separate write.
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        // commit writes to storage on the calling thread before it returns.
        editor.commit();
    }

    public void put(String key, int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void put(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void put(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.commit();
    }
}
