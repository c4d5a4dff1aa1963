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
    private OrderParcel mOrderParcel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_common_model);

        mOrderParcel = (OrderParcel) IntentHelper.getObjectForKey(IntentHelper.PAY_PARCEL);
        getSupportFragmentManager().beginTransaction().add(R.id.frg_main_container, new FrgBelteVia_M()).commit();
    }

    public OrderParcel getOrderParcel() {
        return mOrderParcel;
    }
}
