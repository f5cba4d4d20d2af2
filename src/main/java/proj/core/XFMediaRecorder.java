package proj.core;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.u8.sdk.U8SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class XFMediaRecorder
{
	/**
	 * This app's private files folder. A recording always goes to temp.amr, and playback reads
	 * REC_AUDIO_PATH plus the given name.
	 */
	public static String 	REC_AUDIO_PATH = U8SDK.getInstance().getApplication().getFilesDir().getPath() + "/";
	public static String 	REC_AUDIO_FILE = REC_AUDIO_PATH + "temp.amr";			// 生成的语音文件路径
	private static File 	myRecAudioFile = new File(REC_AUDIO_FILE);
	
	private static String mPlayingFileString;//正在播放的文件完整路径
	private static MediaPlayer mAudioPlayer = null;
	/**
	 * A single recorder is reconfigured on every startRecord.
	 */
	private static MediaRecorder mMediaRecorder = new MediaRecorder();		//录制语音文件
	
	private static boolean bIsRecording = false;
	private static boolean bIsplaying = false;
	
	public static void playRecord(String fileName){

		if (bIsplaying){
			stopPlayRecord(0);
		}
		// Any failure below returns before bIsplaying is set, so the flag stays false.
		mPlayingFileString = REC_AUDIO_PATH + fileName;
		FileInputStream fis;

		try {
			fis = new FileInputStream(mPlayingFileString);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}


		// the player of the previous call, played or failed, is let go here
		if (mAudioPlayer != null)
			mAudioPlayer.release();
		mAudioPlayer = new MediaPlayer();
		mAudioPlayer.reset();

		try {
			mAudioPlayer.setDataSource(fis.getFD());
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			return;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		} finally {
			// the player keeps its own copy of the descriptor
			try {
				fis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		try {
			mAudioPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// The flag is cleared by completion or by stopPlayRecord.
		mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				bIsplaying = false;
			}

		});

		mAudioPlayer.start();
		mAudioPlayer.setVolume(1.0f,1.0f);
		bIsplaying = true;
	}	
	
	public static void startRecord(int soundtype){
		// A running recording is stopped before the recorder is configured again.
		if(bIsRecording){
			stopRecord(0);
		}
		 // MediaRecorder needs this order: source, then format, then encoder and file, then
		 // prepare, then start.
		 try {
	            
			//声音收自麦克风,设置声音输入源
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			//输出格式为AMR_NB
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			//音频通道,单声道就填1
			mMediaRecorder.setAudioChannels(1);
			//采样率,采样率方面越大越清晰，不过文件也越大
			mMediaRecorder.setAudioSamplingRate(8000);
			//音频比特率,也是越大越清晰
			mMediaRecorder.setAudioEncodingBitRate(5120);
			//设置音频编码
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
							
			// The previous recording is removed before the new one is written.
			if (myRecAudioFile.exists())
				myRecAudioFile.delete();
			
			//设置输出文件路径
			mMediaRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
			//设定好了么,准备
			mMediaRecorder.prepare();
			//开始
			mMediaRecorder.start();
			bIsRecording = true;
			
        } catch (IOException e) {
            // On failure bIsRecording stays false, so stopRecord does nothing.
            e.printStackTrace();
        }
		
	}

	public static void stopPlayRecord(int viewTag) {		
		if (bIsplaying == false) return;
		if (null == mAudioPlayer) return;
		mAudioPlayer.stop();
		bIsplaying = false;
	}
	
	public static void stopRecord(int viewTag) {
		if(!bIsRecording)
		{
			return;
		}
		if(mMediaRecorder == null)
		{
			return;
		}
		
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop fails when no audio came in yet; reset lets the next startRecord configure it
			e.printStackTrace();
			mMediaRecorder.reset();
		}
		bIsRecording = false;
	}
	
}
