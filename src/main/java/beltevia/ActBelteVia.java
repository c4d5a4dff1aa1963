package beltevia;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cyralin.base2.R;

import order.OrderParcel;

import superclass.ActSuper;

import util.ActRequestCode;
import util.IntentHelper;

/**
 * Hosts FrgBelteVia for the order that the caller put in IntentHelper under "pay_parcel". After a
 * paid recharge it ends with RESULT_OK, "alipay_pay_price" (yuan) and "alipay_order_num".
 */
public class ActBelteVia extends ActSuper {
    private OrderParcel mOrderParcel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        mOrderParcel = (OrderParcel) IntentHelper.getObjectForKey(IntentHelper.PAY_PARCEL);
        getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new FrgBelteVia()).commit();
    }

    public OrderParcel getOrderParcel() {
        return mOrderParcel;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment's request comes back with the fragment's index in the high 16 bits. The
        // payment counts as paid as FrgBelteVia counts it, and the fragment then finishes this screen.
        if ((requestCode & 0xffff) == ActRequestCode.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK
                && "success".equals(data.getStringExtra("pay_result"))
                && "".equals(data.getStringExtra("error_msg")) && "".equals(data.getStringExtra("extra_msg"))) {
            Intent t_intent = new Intent();
            t_intent.putExtra("alipay_pay_price", ((EditText) findViewById(R.id.alipay_recharge)).getText().toString());
            t_intent.putExtra("alipay_order_num", mOrderParcel.getOrder_num());
            setResult(RESULT_OK, t_intent);
        }
        // hands request 26 on to FrgBelteVia
        super.onActivityResult(requestCode, resultCode, data);
    }
}
