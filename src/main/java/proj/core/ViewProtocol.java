package proj.core;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ViewProtocol {
	
	public enum ResolutionPolicy {
		// The entire application is visible in the specified area without trying to preserve the original aspect ratio.
	    // Distortion can occur, and the application may appear stretched or compressed.
	    EXACT_FIT,
	    // The entire application fills the specified area, without distortion but possibly with some cropping,
	    // while maintaining the original aspect ratio of the application.
	    NO_BORDER,
	    // The entire application is visible in the specified area without distortion while maintaining the original
	    // aspect ratio of the application. Borders can appear on two sides of the application.
	    SHOW_ALL,
	    // The application takes the height of the design resolution size and modifies the width of the internal
	    // canvas so that it fits the aspect ratio of the device
	    // no distortion will occur however you must make sure your application works on different
	    // aspect ratios
		FIXED_HEIGHT,
		// The application takes the width of the design resolution size and modifies the height of the internal
	    // canvas so that it fits the aspect ratio of the device
	    // no distortion will occur however you must make sure your application works on different
	    // aspect ratios
		FIXED_WIDTH,

		UNKNOWN,
	};
	/**
	 * Design resolution that all design* conversions scale from.
	 */
	public static final int designResolutionSize_width = 1280;
	public static final int designResolutionSize_height = 720;
	public static double[]  ViewPortRect = {0, 0, 0, 0};
	public static float ScaleX = 0;
	public static float ScaleY = 0;
	public static double[] VisibleOrigin = {0, 0};
	
	/**
	 * Maps a design x to screen pixels, including the viewport offset.
	 */
	public static float designX(float x)
	{
		return (float)(ScaleX * x + ViewPortRect[0]);
	}
	
	public static float designY(float y)
	{
		return (float)(ScaleY * y + ViewPortRect[1]);
	}
	
	public static float designWidth(float width)
	{
		return ScaleX * width;
	}
	public static float designHeight(float height)
	{
		return ScaleY * height;
	}
	
	public static int fontSize()
	{
		// 13 × ScaleY, clamped to 18–20. For example, ScaleY 1.5 gives 19.
		int size = (int)(13 * ScaleY);
		if( size < 18 )
			size = 18;
		if( size > 20 )
			size = 20;
		return size;
	}
	
	public static int fontSizeForGraphics()
	{
		// Same base size but only a lower bound of 18, so large screens grow past 20.
		int size = (int)(13 * ScaleY);
		if( size < 18 )
			size = 18;
		return size;
	}
	
	/**
	 * Example for a 2340×1080 frame: scaleX is 1.828 and scaleY is 1.5. SHOW_ALL uses 1.5, giving
	 * a 1920×1080 viewport at x 210. FIXED_HEIGHT widens the design to 1560, giving a viewport of
	 * 2340 wide at x 0 and VisibleOrigin x 0. EXACT_FIT and UNKNOWN keep the two scales apart.
	 */
	public static void init(Activity activity, ResolutionPolicy resolutionPolicy){
		DisplayMetrics dm = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		double frameWidth  = (double)dm.widthPixels;
		double frameHeight = (double)dm.heightPixels;
		
		double resourceWidth = designResolutionSize_width;
		double resourceHeight = designResolutionSize_height;
		
		// With bad metrics everything is zeroed, so the design* methods return 0, as they do
		// before init.
		if( frameWidth > 0 && frameHeight > 0 && resourceWidth > 0 && resourceHeight > 0 )
		{ 			
			double scaleX = frameWidth / resourceWidth;
			double scaleY = frameHeight / resourceHeight;
			if( resolutionPolicy == ResolutionPolicy.NO_BORDER ){
				scaleX = scaleY = Math.max(scaleX, scaleY);
			}else if( resolutionPolicy == ResolutionPolicy.SHOW_ALL ){
				scaleX = scaleY = Math.min(scaleX, scaleY);
			}else  if( resolutionPolicy == ResolutionPolicy.FIXED_HEIGHT ){
				scaleX = scaleY;
				// ceil can make the viewport slightly wider than the frame, which gives a small
				// negative x offset.
				resourceWidth = Math.ceil(frameWidth/scaleX);
			}else if( resolutionPolicy == ResolutionPolicy.FIXED_WIDTH ){
				scaleY = scaleX;
				resourceHeight = Math.ceil(frameHeight/scaleY);
			}
			
			double viewPortW = resourceWidth * scaleX;
			double viewPortH = resourceHeight * scaleY;
			
			//viewPortX viewPortY 
			ViewPortRect[0] = (frameWidth - viewPortW)/2;
			ViewPortRect[1] = (frameHeight - viewPortH)/2;
			
			//viewPortWidth viewPortHeight
			ViewPortRect[2] = viewPortW;
			ViewPortRect[3] = viewPortH;
			
			ScaleX = (float)scaleX;
			ScaleY = (float)scaleY;
			
			VisibleOrigin[0] = (resourceWidth - frameWidth/scaleX)/2;
			VisibleOrigin[1] = (resourceHeight - frameHeight/scaleY)/2;
		}
		else
		{
			ViewPortRect[0] = 0;
			ViewPortRect[1] = 0;
			ViewPortRect[2] = 0;
			ViewPortRect[3] = 0;
			
			ScaleX = 0;
			ScaleY = 0;
			
			VisibleOrigin[0] = 0;
			VisibleOrigin[1] = 0;
		}
	}
	
}
