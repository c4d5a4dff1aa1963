/*
 * Answers whether the device has network connectivity through a lazily created singleton that
 * holds no state. Each check asks the system ConnectivityManager afresh, using the given Context.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkInfo
{
    private static NetWorkInfo instance;
    private static final String LOG_TAG = NetWorkInfo.class.getName();

    private NetWorkInfo()
    {

    }

    public static NetWorkInfo getInstance()
    {
        if (instance==null)
        {
            synchronized (NetWorkInfo.class)
            {
                if (instance==null)
                {
                    instance=new NetWorkInfo();
                }
            }
        }
        return instance;
    }

    //检测网络连接是否可用
    public Boolean isNetWorkConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, such as with all radios off, gives false, and a network still
        // connecting counts as connected.
        if (networkInfo != null)
        {
            return networkInfo.isConnectedOrConnecting();
        }
        return false;
    }

    public Boolean isWifiConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Unlike the general check, this requires Wi-Fi to be fully connected. It looks at Wi-Fi
        // even when another network is the active one.
        return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
    }
}
