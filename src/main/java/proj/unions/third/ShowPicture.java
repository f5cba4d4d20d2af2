package proj.unions.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.u8.sdk.R;

import proj.syjt.VerifyActivity;
import proj.unions.general.GameView;

/**
 * Launcher and the screen both notifications open: shows the logo for a moment, then starts
 * VerifyActivity with the device's texture compression mask and closes.
 */
public class ShowPicture extends Activity {
	/** ETC1 (the "pkm" folder, see Util.getCompress), which every OpenGL ES 2.0 device has. */
	private static final long TEXTURE_COMPRESS_ETC1 = 1;
	private static final long SHOW_TIME = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new GameView(this, new int[] { R.drawable.title_logo }, null));

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ShowPicture.this, VerifyActivity.class);
				intent.putExtra("texture_compress_mask", TEXTURE_COMPRESS_ETC1);
				startActivity(intent);
				finish();
			}
		}, SHOW_TIME);
	}
}
