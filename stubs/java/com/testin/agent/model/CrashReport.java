/* Stand-in for the Testin crash agent (not on any registry): one crash or caught-exception report. */
package com.testin.agent.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReport {
	public int exceptionType;
	public int type; // 10 crash ("submit"), 11 caught exception ("exception")
	public String name;
	public String message;
	public String detail;
	public long time;
	public String packageName;

	public int getType() {
		return type;
	}

	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("exceptionType", exceptionType);
			jo.put("name", name);
			jo.put("message", message);
			jo.put("detail", detail);
			jo.put("time", time);
			jo.put("package", packageName);
			jo.put("model", Build.MODEL);
			jo.put("os", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			// keys are never null
		}
		return jo;
	}
}
