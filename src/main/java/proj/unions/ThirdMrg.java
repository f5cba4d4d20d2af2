package proj.unions;

import android.app.Activity;
import android.os.Bundle;

import com.u8.sdk.PayParams;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;

import proj.unions.general.OrderIdCreator;

/**
 * The platform in use: the U8 SDK. LoginGameActivity hands onCreate, onStart, onPause, onStop,
 * onRestart, onNewIntent, onActivityResult and onDestroy to U8SDK itself, so only onResume is
 * passed on here (passing the others too would deliver them twice).
 */
public class ThirdMrg extends AbsThird {

	private static ThirdMrg mThird = null;

	public static AbsThird getInstance() {
		if (mThird == null)
			mThird = new ThirdMrg();
		return mThird;
	}

	@Override
	public void onResume(Activity activity) {
		U8SDK.getInstance().onResume();
	}

	/**
	 * Only a user plug-in that supports "exit" takes it over (GoogleGameUser doesn't).
	 */
	@Override
	public boolean onExit(Activity activity) {
		if (U8User.getInstance().isSupport("exit")) {
			U8User.getInstance().exit();
			return true;
		}
		return false;
	}

	/**
	 * Builds the U8 order from the PAY_* keys. The order id (server id and count, then the time)
	 * also becomes the purchase's developer payload.
	 */
	@Override
	public void doPay(Activity activity, Bundle data) {
		SDKParams sdkParams = U8SDK.getInstance().getSDKParams();
		PayParams params = new PayParams();
		params.setProductId(data.getString("PAY_GOODS_ID"));
		params.setProductName(data.getString("PAY_GOODS_NAME"));
		params.setProductDesc(data.getString("PAY_GOODS_NAME"));
		params.setPrice(Double.parseDouble(data.getString("PAY_GOODS_PRICE")));
		params.setBuyNum(Integer.parseInt(data.getString("PAY_GOODS_NUM")));
		params.setCurrencyCode(sdkParams.getString("CurrencyCode"));
		params.setServerId(data.getString("PAY_SERVER_ID"));
		params.setRoleId(data.getString("PAY_UUID"));
		params.setRoleName(data.getString("PAY_NICKNAME"));
		params.setRoleLevel(data.getString("PAY_LEVEL"));
		params.setExtension(data.getString("PAY_EXTRA_MSG"));
		params.setPayNotifyUrl(sdkParams.getString("notifyServerUrl_google"));
		params.setOrderID(OrderIdCreator.createOrderId(data.getString("PAY_SERVER_ID") + "#"
				+ data.getString("PAY_GOODS_NUM")));
		U8Pay.getInstance().pay(params);
	}
}
