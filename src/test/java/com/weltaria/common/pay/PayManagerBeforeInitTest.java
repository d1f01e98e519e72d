/*
 * Checks PayManager without init and without Robolectric: the form of its order numbers, and the
 * failure given by calls made before init. Both calls report to the callback before returning,
 * since the list is checked with no wait.
 */
package com.weltaria.common.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltaria.common.pay.bean.SendOrderStatus;
import com.weltaria.common.pay.bean.VerifyOrder;
import com.weltaria.common.pay.callback.CommonCallback;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PayManagerBeforeInitTest {

    @Test
    public void orderNumbersAreTwentyFiveDigitsStartingWithTheDeviceTime() {
        // The minute is read before and after the call, so an order number made as the minute
        // turns over still matches one of them.
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
        String before = minute.format(new Date());
        String orderNo = PayManager.getInstance().genOrderNo();
        String after = minute.format(new Date());
        // 25 digits, of which the first 12 are year, month, day, hour and minute.
        assertTrue(orderNo, orderNo.matches("\\d{25}"));
        assertTrue(orderNo, orderNo.startsWith(before) || orderNo.startsWith(after));
    }

    @Test
    public void callsBeforeInitFail() {
        List<String> failures = new ArrayList<>();
        CommonCallback callback = new CommonCallback() {
            @Override
            public void onSuccess() {
                failures.add("success");
            }

            @Override
            public void onFailed(String code, String msg) {
                failures.add(code + " " + msg);
            }
        };
        PayManager.getInstance().verifyOrder(new VerifyOrder.OrderBuilder().build(), callback);
        PayManager.getInstance().upSendStatus(new SendOrderStatus.SendOrderStatusBuilder().setOrderNo("1").build(), callback);
        // Each call fails with code -100 and the same message, and onSuccess is never called.
        assertEquals(List.of("-100 Initialize the parameters first.", "-100 Initialize the parameters first."), failures);
    }
}
