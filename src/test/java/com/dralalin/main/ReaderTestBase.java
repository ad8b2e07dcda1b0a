/*
 * Gives each test a connected Robolectric Bluetooth socket with a ReaderStub on its far end, an
 * activity, and a Handler on its own looper thread that queues every SDK message as {what, obj};
 * expect then takes those messages in order, and the static helpers compute the ciphertext the SDK
 * should produce.
 */
package com.dralalin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dralalin.stubs.ReaderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 连接读卡器替身的蓝牙 Socket，以及接收 SDK 消息的 Handler
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
    /**
     * Sixteen bytes, so encrypt treats it as a double-length 3DES key.
     */
    protected static final String PIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * Filled on the handler thread and drained by the test thread, which is why a blocking queue
     * is used.
     */
    protected final LinkedBlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
    protected BluetoothSocket socket;
    protected ReaderStub reader;
    protected Handler handler;
    protected Activity activity;
    private HandlerThread thread;

    @Before
    public void connect() throws Exception {
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        reader = new ReaderStub(socket);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        thread = new HandlerThread("app");
        thread.start();
        // The handler lives on a separate HandlerThread, so messages are delivered while the test
        // thread blocks in poll.
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(new Object[] {msg.what, msg.obj});
            }
        };
    }

    @After
    public void disconnect() {
        // stop only clears ReaderStub's loop flag; its thread is a daemon and does not hold up JVM
        // exit.
        reader.stop();
        thread.quit();
    }

    /** 等待下一条消息，检查其代码，返回其对象 */
    protected Object expect(int what) throws InterruptedException {
        // After 20 seconds poll returns null, failing with the awaited code; a message with
        // another code fails showing both its code and its object.
        Object[] msg = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull("no message, expected " + what, msg);
        // what is boxed to an Integer here, so the comparison is Integer equality with the stored
        // msg.what.
        assertEquals("message " + msg[0] + " " + msg[1], what, msg[0]);
        return msg[1];
    }

    protected void init() throws InterruptedException {
        // With update mode off, init is expected to end in 1000, while V50SDKUpdateTest shows the
        // other outcomes when it is on.
        V50SDK.setUpdateMode(false);
        V50SDK.init(handler, activity, socket);
        expect(1000);
    }

    /** 以16进制密钥 ECB 加密16进制数据：8字节 DES，16字节双倍长 3DES */
    protected static String encrypt(String hexData, String hexKey) throws Exception {
        byte[] key = ReaderStub.hex(hexKey);
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            // Appending the first 8 key bytes gives the 24-byte K1 K2 K1 key that DESede needs for
            // a double-length key.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ReaderStub.hex(hexKey + hexKey.substring(0, 16)), "DESede"));
        }
        StringBuilder sb = new StringBuilder();
        // Output is lowercase hex without spaces, so the SDK strings compared with it must be
        // lowercase too.
        for (byte b : cipher.doFinal(ReaderStub.hex(hexData))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** ANSI X9.8 PIN block, encrypted with the PIN key */
    protected static String pinBlock(String pin, String pan) throws Exception {
        String pinField = String.format("%02d%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
        // Traced for PIN 123456 and PAN 6217995840024661373: pin field 06123456FFFFFFFF, PAN part
        // 0000584002466137 (the twelve digits before the last one), XOR 06126C16FDB99EC8.
        long block = Long.parseUnsignedLong(pinField.substring(0, 16), 16)
                ^ Long.parseLong(pan.substring(pan.length() - 13, pan.length() - 1), 16);
        // %016X keeps leading zeros so the block is always 16 hex digits before 3DES under
        // PIN_KEY.
        return encrypt(String.format("%016X", block), PIN_KEY);
    }
}
