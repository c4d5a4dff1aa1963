package beltevia;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Order numbers for the payment channels: a letter for the kind ("R" recharge, "M" membership),
 * the time to the millisecond, then the member id. Each number made in this process is new.
 */
public class BelteViaUtil {
    private static long mLastTime;

    public static String createOrderNumber(String memberId) {
        return createNumber("R", memberId);
    }

    public static String createOrderNumber_M(String memberId) {
        return createNumber("M", memberId);
    }

    private static synchronized String createNumber(String kind, String memberId) {
        // one millisecond later than the last number at least, so that no two numbers are the same
        mLastTime = Math.max(System.currentTimeMillis(), mLastTime + 1);
        return kind + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(mLastTime)) + memberId;
    }
}
