/*
 * Runs one scripted session against ReaderStub and prints every SDK message: connect, store the
 * PIN key, read the serial number, then a swiped-card sale with the amount shown.
 */
package com.dralalin.main;

import com.dralalin.bean.V50MagneticCardBean;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/**
 * 示例：应用一方的调用。读卡器替身上刷一张磁条卡并输入密码，打印 Handler 收到的每条消息。
 * mvn -q test -Dtest=V50SDKExample
 */
public class V50SDKExample extends ReaderTestBase {

    @Test
    public void run() throws Exception {
        reader.serialNumber = "V50A0012345";
        reader.pin = "123456";
        // Only track two is swiped; tracks one and three stay null.
        reader.swiped = new String[] {null, "6217995840024661373=25062201234567", null};

        // 每次调用后等待其结果，再进行下一次调用
        V50SDK.setUpdateMode(false);
        V50SDK.init(handler, activity, socket);
        // Each step waits for its closing code before the next call, since the SDK handles one
        // request at a time over the socket.
        printUntil(1000);
        V50SDK.setPinKey(PIN_KEY, handler);
        printUntil(1111);
        V50SDK.getSN(handler);
        printUntil(1011, 1012);
        V50SDK.startPOS(handler, "1.00", true);
        printUntil(1004, 1006);
    }

    /**
     * Prints messages until one carries a code in last, or returns quietly after 10 silent
     * seconds, so a missing result ends the step without failing the test.
     */
    private void printUntil(int... last) throws InterruptedException {
        Object[] msg;
        while ((msg = messages.poll(10, TimeUnit.SECONDS)) != null) {
            Object obj = msg[1];
            // The bean has no toString of its own, so its fields are printed by hand.
            if (obj instanceof V50MagneticCardBean) {
                V50MagneticCardBean bean = (V50MagneticCardBean) obj;
                obj = "cardNo=" + bean.getCardNo() + " expireDate=" + bean.getExpireDate() + " pin=" + bean.getPin()
                        + " trackTwo=" + bean.getTrackTwo() + " trackThree=" + bean.getTrackThree();
            }
            System.out.println(msg[0] + " " + (obj == null ? "" : obj));
            for (int what : last) {
                if (what == (Integer) msg[0]) {
                    return;
                }
            }
        }
    }
}
