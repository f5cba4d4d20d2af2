/*
 * Shows one picture at a time stretched over the whole screen, loaded from raw resource ids and
 * from asset names, and repaints itself about every 100 ms from a background thread. The
 * constructor fills a static list of entries, decodes and scales every picture, then starts the
 * refresh thread; draw paints the entry at the static index and nextBigmap moves that index on.
 * The list, index, screen size and context are static, so every instance shares them and the
 * latest constructor replaces them. The public static getNewBitmap and getNewSizeBitmap helpers
 * stretch a bitmap to a given size or to the display's pixel size.
 */
package proj.unions.general;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import proj.util.Resources;

public class GameView extends View implements Runnable {

	/**
	 * Static, so every constructor overwrites the context, screen size, list and index that all
	 * instances then share.
	 */
	private static Context mContext=null;
	/**
	 * Display width in pixels; with mHeight it is the target size of the one-argument
	 * getNewBitmap, so that method needs a constructor to have run first.
	 */
	private static int mWidth=0;
	private static int mHeight=0;
	
	private static int mIndex=0;
	private static List<Info> mList=null;
	
	/**
	 * Runs run(); replaced by a fresh Thread when the view is attached again.
	 */
	private Thread mThread;
	
	/**
	 * One picture slot: a nonzero resId means a raw resource, otherwise resName is an asset path;
	 * bitmap stays null until setBitmap loads it, and stays null if loading fails.
	 */
	class Info{
		public int resId;
		public String resName;
		public Bitmap bitmap;
		Info(int id,String name,Bitmap bmp){
			resId=id;
			resName=name;
			bitmap=bmp;
		}
	}
	
	/**
	 * Ids are added before names, so ids {a, b} with names {"x.png"} give the list a, b, x.png and
	 * the view starts on a. Pictures are decoded and scaled here on the caller's thread, before
	 * the refresh thread starts. At least one id or name is needed, because draw reads
	 * mList.get(mIndex).
	 */
	public GameView(Context context,int[] ids,String[] names) {
		super(context);
		mContext=context;
		mList=new ArrayList<Info>();
		
		//判断屏幕尺寸和手机分辨率和缩放比例
		DisplayMetrics dm = getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		
		mIndex=0;
		if(ids!=null)
			for(int i=0;i<ids.length;i++)
			{
				mList.add(new Info(ids[i], null, null));
			}
		if(names!=null)
			for(int i=0;i<names.length;i++)
			{
				mList.add(new Info(0, names[i], null));
			}
		
		this.setBitmap();
		
		mThread=new Thread(this);
		mThread.start();
	}

	/**
	 * Scales each axis on its own to exactly w by h, so aspect ratio is not kept: 200x100 into
	 * 400x400 scales width by 2.0 and height by 4.0. A new bitmap is returned.
	 */
	public static Bitmap getNewBitmap(Context context,Bitmap bmp,int w,int h)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
		
		try 
		{
			baos.flush();
			baos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		//Bitmap画背景图片
		int bmpHeight=bmp.getHeight();
		int bmpWidth=bmp.getWidth();
		
		float scaleWidth=(float)w/bmpWidth;
		float scaleHeight=(float)h/bmpHeight;
		
		Matrix matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
		return newbmp;
	}
	
	/**
	 * Same stretch as the public w/h version, with the screen size saved by the constructor as the
	 * target.
	 */
	private static Bitmap getNewBitmap(Bitmap bmp)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
		
		try 
		{
			baos.flush();
			baos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		//Bitmap画背景图片
		int bmpHeight=bmp.getHeight();
		int bmpWidth=bmp.getWidth();
		
		float scaleWidth=(float)mWidth/bmpWidth;
		float scaleHeight=(float)mHeight/bmpHeight;
		
		Matrix matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
		return newbmp;
	}
	
	/*从assets文件夹中获取图片*/
	/** Returns null when the asset cannot be opened. */
	public static Drawable getNewBitmap(Activity activity,String strName)
	{
		// The picture is opened through proj.util.Resources' asset manager; the activity supplies
		// only the display metrics, and the result fills the full screen without keeping aspect
		// ratio.
		InputStream is=null;
		try 
		{
			is=Resources.getAssetManager().open(strName);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		Bitmap bmp=BitmapFactory.decodeStream(is);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
		try 
		{
			is.close();
			baos.flush();
			baos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		//判断屏幕尺寸和手机分辨率和缩放比例
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        
		//Bitmap画背景图片
		int bmpHeight=bmp.getHeight();
		int bmpWidth=bmp.getWidth();
		
		float scaleWidth=(float)dm.widthPixels/bmpWidth;
		float scaleHeight=(float)dm.heightPixels/bmpHeight;
		
		Matrix matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
		
		Drawable drawable=new BitmapDrawable(newbmp);
		
		return drawable;
	}

	/*从raw文件夹中获取图片*/
	public static Drawable getNewBitmap(Context context,int resId)
	{
		// An unknown id makes openRawResource throw Resources.NotFoundException, which is not
		// caught here. The picture is then stretched to the display like the asset version.
		android.content.res.Resources res=context.getResources();
		InputStream is=res.openRawResource(resId);
		Bitmap bmp=BitmapFactory.decodeStream(is);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
		try 
		{
			is.close();
			baos.flush();
			baos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		//判断屏幕尺寸和手机分辨率和缩放比例
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
        
		//Bitmap画背景图片
		int bmpHeight=bmp.getHeight();
		int bmpWidth=bmp.getWidth();
		
		float scaleWidth=(float)dm.widthPixels/bmpWidth;
		float scaleHeight=(float)dm.heightPixels/bmpHeight;
		
		Matrix matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
		
		Drawable drawable=new BitmapDrawable(newbmp);
		
		return drawable;
	}
	
	/**
	 * Stretches an in-memory bitmap to the display's pixel size and wraps it in a BitmapDrawable.
	 */
	public static Drawable getNewBitmap(Context context,Bitmap bmp)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
		try 
		{
			baos.flush();
			baos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		int bmpHeight=bmp.getHeight();
		int bmpWidth=bmp.getWidth();
		//判断屏幕尺寸和手机分辨率和缩放比例
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
        
		//Bitmap画背景图片
		float scaleWidth=(float)dm.widthPixels/bmpWidth;
		float scaleHeight=(float)dm.heightPixels/bmpHeight;
		
		Matrix matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
		
		Drawable drawable=new BitmapDrawable(newbmp);
		
		return drawable;
	}

	/**
	 * Compares the bitmap's width/height ratio with the display's: when the two floats are exactly
	 * equal the same bmp object comes back unscaled, even if smaller than the screen, e.g. 540x960
	 * on a 1080x1920 display (both 0.5625). Otherwise it is stretched to the full display size.
	 */
	public static Bitmap getNewSizeBitmap(Context context,Bitmap bmp)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 50, baos);
		try 
		{
			baos.flush();
			baos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		int bmpHeight=bmp.getHeight();
		int bmpWidth=bmp.getWidth();
		//判断屏幕尺寸和手机分辨率和缩放比例
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
        
		//Bitmap画背景图片
		float fBitmapRATE=(float)bmpWidth/(float)bmpHeight;
		float fDisplayRATE=(float)dm.widthPixels/(float)dm.heightPixels;
		
		float scaleWidth;
		float scaleHeight;
		if(fDisplayRATE<fBitmapRATE){
			scaleWidth=(float)dm.widthPixels/bmpWidth;
			scaleHeight=(float)dm.heightPixels/bmpHeight;
		}
		else if(fDisplayRATE>fBitmapRATE) {
			scaleWidth=(float)dm.widthPixels/bmpWidth;
			scaleHeight=(float)dm.heightPixels/bmpHeight;
		}
		else//宽高比相同时返回原图
		{
			return bmp;
		}
		
		Matrix matrix=new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbmp=Bitmap.createBitmap(bmp,0,0,bmpWidth,bmpHeight,matrix,true);
		
		return newbmp;
	}


	
	/**
	 * An entry with resId 0 is read by name, so ids must not contain 0; id entries carry a null
	 * resName. An entry with an empty name, or whose picture cannot be opened, keeps a null bitmap
	 * and is drawn blank; the other entries still load. Always returns true.
	 */
	private boolean setBitmap(){
		
		InputStream is=null;
		for(Info info : mList)
		{
			try {
				// One stream variable serves every entry; resetting it each pass keeps an entry
				// that opens nothing from reusing the previous stream.
				is=null;
				if(info.resId!=0)
					is=this.getResources().openRawResource(info.resId);
				else if(!info.resName.equals(""))
					is=Resources.getAssetManager().open(info.resName);
				if(is==null)
					continue;
				Bitmap bmp=BitmapFactory.decodeStream(is);
				info.bitmap=GameView.getNewBitmap(bmp);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Only the entry at mIndex is painted, at the top-left corner; with a null bitmap only
	 * super.draw's output shows.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint paint=new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		//draw bitmap
		if(mList.get(mIndex).bitmap!=null)
			canvas.drawBitmap(mList.get(mIndex).bitmap, 0, 0, paint);
	}
	
	/**
	 * Wraps after the last entry: with three entries the index goes 0, 1, 2, 0. It does not
	 * invalidate; the refresh thread shows the change within about 100 ms.
	 */
	public void nextBigmap(){
		if(mIndex>=mList.size()-1)
			mIndex=0;
		else
			mIndex++;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after a detach: the refresh thread starts anew.
		if(!mThread.isAlive()||mThread.isInterrupted())
		{
			// A finished Thread cannot be started again, so a new one is created.
			mThread=new Thread(this);
			mThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Off the window (activity gone or the view replaced) the refresh thread ends.
		mThread.interrupt();
	}

	@Override
	public void run() {
		// Redraws about ten times a second until the thread is interrupted (onDetachedFromWindow).
		while(!Thread.currentThread().isInterrupted())
		{
			try 
			{
				Thread.sleep(100);// 线程暂停100毫秒
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
				// Catching InterruptedException clears the interrupted flag; setting it again lets
				// the while test end the loop, after one last postInvalidate.
				Thread.currentThread().interrupt();// 中断线程  
			}
			
			// postInvalidate may be called off the UI thread; it queues a redraw that runs draw on
			// the UI thread.
			postInvalidate();
		}
	}
	
}
