/*
 * Static checks: the order of two dates, then format checks on plate, positive-number, bank-card
 * and phone text. String.matches must match the whole string, so any surrounding space or
 * lowercase letter fails.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CompareUtil
{
    /*日历传入的是某天（零点），与此刻按日比较，今天不早于此刻；租车页传入的是两个时刻，按时刻比较*/
    public static boolean isDate1BeforeDate2(Date date1, Date date2)
    {
        // A date at exactly midnight in the default time zone counts as a whole day. Both dates
        // are then compared as yyyyMMdd strings, which sort in the same order as the dates.
        if (isDayStart(date1) || isDayStart(date2))
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            return format.format(date1).compareTo(format.format(date2)) < 0;
        }
        return date1.before(date2);
    }

    private static boolean isDayStart(Date date)
    {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(date).equals("00:00:00.000");
    }

    /*车牌号省份和字母之后的部分：5 位（新能源车 6 位）大写字母或数字*/
    public static boolean isCarNumberRight(String carNumber)
    {
        return carNumber.matches("[A-Z0-9]{5,6}");
    }

    /*正整数，调用者随后用 Integer.parseInt 取值，所以不超过 9 位*/
    public static boolean isPositiveNumeric(String str)
    {
        return str.matches("[1-9][0-9]{0,8}");
    }

    /*银行卡号：16 到 19 位数字，且通过 Luhn 校验*/
    public static boolean isBankCardNumber(String cardNumber)
    {
        if (!cardNumber.matches("[0-9]{16,19}"))
        {
            return false;
        }
        // This is the Luhn sum from the rightmost digit: every second digit is doubled, and 9 is
        // taken off a result above 9. 4111111111111111 sums to 30, so it passes.
        int sum = 0;
        for (int i = 0; i < cardNumber.length(); i++)
        {
            int digit = cardNumber.charAt(cardNumber.length() - 1 - i) - '0';
            if (i % 2 == 1)
            {
                digit *= 2;
                if (digit > 9)
                {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /*大陆手机号：1 开头的 11 位数字*/
    public static boolean isPhoneNumber(String phoneNumber)
    {
        // The second digit must be 3 to 9, so a number starting 12 fails.
        return phoneNumber.matches("1[3-9][0-9]{9}");
    }
}
