/*
 * Stand-in for the payment SDK's payment activity, started by beltevia/FrgBelteVia and
 * FrgBelteVia_M under this name with the charge in the extra
 * "com.pingplusplus.android.PaymentActivity.CHARGE". Payment is a billing service that is not
 * here: it answers at once, unpaid. Only code among the tests may set sPaid to have it answer paid.
 */
package cyralin.base2.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {
	/** Set only by tests; nothing in the app sets it. */
	public static boolean sPaid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		if (sPaid) {
			result.putExtra("pay_result", "success");
			result.putExtra("error_msg", "");
			result.putExtra("extra_msg", "");
		} else {
			result.putExtra("pay_result", "fail");
			result.putExtra("error_msg", "未完成支付");
			result.putExtra("extra_msg", "此环境无支付服务");
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
