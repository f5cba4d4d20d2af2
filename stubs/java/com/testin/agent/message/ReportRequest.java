/* Stand-in for the Testin crash agent (not on any registry): one entry of the array posted to /cpi/crash. */
package com.testin.agent.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRequest {
	private String type;
	private JSONObject content;

	public void setType(String type) {
		this.type = type;
	}

	public void setContent(JSONObject content) {
		this.content = content;
	}

	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", type);
			jo.put("content", content);
		} catch (JSONException e) {
			// keys are never null
		}
		return jo;
	}
}
