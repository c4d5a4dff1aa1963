package beltevia;

import android.os.Bundle;

import cyralin.base2.R;

import order.OrderParcel;

import superclass.ActSuper;

import util.IntentHelper;

/**
 * Hosts FrgBelteVia_M, the purchase of the premium membership, for the order that the caller put
 * in IntentHelper under "pay_parcel". The support FragmentActivity hands the payment's result
 * (request 26) on to the fragment.
 */
public class ActBelteVia_M extends ActSuper {
    private static final String STATE_TITLE = "pay_title";
    private static final String STATE_ORDER_NUM = "pay_order_num";
    private static final String STATE_RECHARGE = "pay_recharge";

    private OrderParcel mOrderParcel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        if (savedInstanceState == null) {
            mOrderParcel = (OrderParcel) IntentHelper.getObjectForKey(IntentHelper.PAY_PARCEL);
            getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new FrgBelteVia_M()).commit();
        } else {
            // IntentHelper gives the parcel only once
            mOrderParcel = new OrderParcel(savedInstanceState.getString(STATE_TITLE),
                    savedInstanceState.getString(STATE_ORDER_NUM), savedInstanceState.getDouble(STATE_RECHARGE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TITLE, mOrderParcel.getTitle());
        outState.putString(STATE_ORDER_NUM, mOrderParcel.getOrder_num());
        outState.putDouble(STATE_RECHARGE, mOrderParcel.getRecharge());
    }

    public OrderParcel getOrderParcel() {
        return mOrderParcel;
    }
}
