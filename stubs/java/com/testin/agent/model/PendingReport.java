/* Stand-in for the Testin crash agent (not on any registry): the oldest report saved on the device by
 * ReportUtils.saveReport, sent along with the next one. */
package com.testin.agent.model;

import android.content.Context;

import com.testin.agent.base.AgentLog;
import com.testin.agent.message.ReportRequest;
import com.testin.agent.util.ReportUtils;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PendingReport {
	private final Context context;
	private File file; // the report loadPending returned

	public PendingReport(Context context) {
		this.context = context;
	}

	/** Returns the oldest saved report, or null when none is saved. */
	public ReportRequest loadPending() {
		File[] files = ReportUtils.reportDir(context).listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		Arrays.sort(files);
		file = files[0];
		try {
			JSONObject jo = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			ReportRequest request = new ReportRequest();
			request.setType(jo.getString("type"));
			request.setContent(jo.getJSONObject("content"));
			return request;
		} catch (Exception e) {
			AgentLog.error("PendingReport", "Unreadable report dropped: " + file);
			file.delete();
			file = null;
			return null;
		}
	}

	/** The server took the pending report: it is removed. */
	public void onSubmitSuccess(int id) {
		if (file != null) {
			file.delete();
		}
	}

	/** The server refused it: it is kept for the next report. */
	public void onSubmitFailed(int id) {
		AgentLog.debug("PendingReport", "Pending report kept: " + file);
	}
}
