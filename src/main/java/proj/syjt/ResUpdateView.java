package proj.syjt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.u8.sdk.R;

import proj.core.ViewProtocol;
import proj.debug.Logger;
import proj.net.DownloadEntity;
import proj.util.I18n;
import proj.util.Util;

/**
 * The update screen VerifyActivity shows: title band and logo, a notice line (state 0) and, in
 * state 1, a loading bar with its text. The states set the static fields from any thread; every
 * change redraws the current view. Laid out in the 1280x720 design size of ViewProtocol.
 */
public class ResUpdateView extends View {

	public static String noticString = "";
	public static String updateBarString = "";
	private static int state = 0;
	private static int loadBar = 0;
	private static ResUpdateView current = null;

	// 下载速度: 记录当前下载开始的时间和大小
	private static DownloadEntity speedEntity = null;
	private static long speedStartTime;
	private static long speedStartSize;

	private final Bitmap titleBg, titleLogo, line, line3, info, infoIcon;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ResUpdateView(Activity activity, Logger logger) {
		super(activity);
		// The viewport VerifyActivity places this view in: keep the design aspect, border the rest.
		ViewProtocol.init(activity, ViewProtocol.ResolutionPolicy.SHOW_ALL);
		logger.debug("ResUpdateView viewport:" + ViewProtocol.ViewPortRect[2] + "x" + ViewProtocol.ViewPortRect[3]);
		titleBg = load(R.drawable.title_bg);
		titleLogo = load(R.drawable.title_logo);
		line = load(R.drawable.line);
		line3 = load(R.drawable.line3);
		info = load(R.drawable.info);
		infoIcon = load(R.drawable.infoicon);
		paint.setColor(Color.WHITE);
		current = this;
	}

	private Bitmap load(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	/** 0: notice only, 1: notice and loading bar. */
	public static void setState(int s) {
		state = s;
		refresh();
	}

	/** Bar position in percent (0..100). */
	public static void setLoadBar(int percent) {
		loadBar = Math.max(0, Math.min(100, percent));
		refresh();
	}

	/**
	 * Shows downloaded/total size and the average speed of this download; the download fills the
	 * first half of the bar, as the connectors' setLoadBar(bar / 2) does.
	 */
	public static void updateLoading(DownloadEntity entity) {
		long now = System.currentTimeMillis();
		long done = entity.getDownloadedSize();
		if (entity != speedEntity || done < speedStartSize) {
			speedEntity = entity;
			speedStartTime = now;
			speedStartSize = done;
		}
		long speed = (done - speedStartSize) * 1000 / Math.max(1, now - speedStartTime);
		long full = entity.getFullSize();
		if (full > 0)
			loadBar = (int) (done * 100 / full) / 2;
		updateBarString = I18n.translate("progress_dialog_content_download",
				Util.getFormatSize(done), Util.getFormatSize(full), Util.getFormatSize(speed) + "/s");
		refresh();
	}

	private static void refresh() {
		if (current != null)
			current.postInvalidate();
	}

	private static RectF rect(float x, float y, float w, float h) {
		return new RectF(ViewProtocol.designWidth(x), ViewProtocol.designHeight(y),
				ViewProtocol.designWidth(x + w), ViewProtocol.designHeight(y + h));
	}

	private void drawText(Canvas canvas, String text, float x, float y) {
		if (text != null)
			canvas.drawText(text, ViewProtocol.designWidth(x), ViewProtocol.designHeight(y), paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setTextSize(ViewProtocol.designHeight(26));
		canvas.drawBitmap(titleBg, null, rect(0, 0, 1280, 120), paint);
		canvas.drawBitmap(titleLogo, null, rect(480, 15, 320, 90), paint);

		// 信息面板: 暗色底上的浅色文字
		paint.setAlpha(90);
		canvas.drawBitmap(info, null, rect(120, 470, 1040, 200), paint);
		paint.setAlpha(255);
		canvas.drawBitmap(infoIcon, null, rect(150, 495, 32, 32), paint);
		drawText(canvas, noticString, 200, 521);

		if (state == 1) {
			canvas.drawBitmap(line, null, rect(150, 560, 980, 16), paint);
			canvas.drawBitmap(line3, null, rect(150, 560, 980 * loadBar / 100f, 16), paint);
			drawText(canvas, updateBarString, 150, 620);
			drawText(canvas, loadBar + "%", 1060, 620);
		}
	}
}
