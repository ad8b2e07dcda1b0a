/*
 * Exercises firmware update on connect: a local HTTP server stub, reached through JVM proxy
 * properties, serves two firmware files, and init with update mode on either sends the newer file
 * to ReaderStub, reports the reader current, or fails on no network or a dropped link.
 */
package com.dralalin.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dralalin.stubs.UpdateServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

public class V50SDKUpdateTest extends ReaderTestBase {
    /**
     * 596 bytes, two full 248-byte blocks plus 100 bytes in a third, whose padding ReaderStub cuts
     * off using the length from the header block.
     */
    private final byte[] firmware = new byte[2 * 248 + 100];
    private UpdateServerStub server;

    @Before
    public void startServer() throws Exception {
        File folder = Files.createTempDirectory("firmware").toFile();
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(firmware);
        Files.write(new File(folder, "V50_1.0.2.bin").toPath(), new byte[] {1});
        Files.write(new File(folder, "V50_1.0.3.bin").toPath(), firmware);
        server = new UpdateServerStub(folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // JVM-wide proxy settings send the SDK's plain HTTP requests to the stub server whatever
        // host they name; the After method clears them so later tests are unaffected.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        V50SDK.setUpdateMode(true);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void firmwareUpdateOnConnect() throws Exception {
        reader.version = "V50=1.0.2";
        V50SDK.init(handler, activity, socket);
        expect(1002);
        expect(1003);
        // The newer file is the one sent, under its own name, and arrives byte for byte.
        assertEquals("V50_1.0.3.bin", reader.fileName);
        assertArrayEquals(firmware, reader.file);

        reader.version = "V50=1.0.3";
        V50SDK.init(handler, activity, socket);
        expect(1000);

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow then reports no active network, and init answers 1001 with the
        // no-network text.
        shadowOf(manager).setActiveNetworkInfo(null);
        V50SDK.init(handler, activity, socket);
        assertEquals("没有网络连接", expect(1001));
    }

    @Test
    public void readerHangsUpAfterA2() throws Exception {
        updateFailsWhenReaderHangsUpOn(0xA2);
    }

    @Test
    public void readerHangsUpDuringTransfer() throws Exception {
        updateFailsWhenReaderHangsUpOn(0x02);
    }

    private void updateFailsWhenReaderHangsUpOn(int hangUpOn) throws InterruptedException {
        reader.version = "V50=1.0.2";
        // 1002 arrives before the hang-up and 1001 after it, whether the link drops after the A2
        // reply or on the first data block.
        reader.hangUpOn = hangUpOn;
        V50SDK.init(handler, activity, socket);
        expect(1002);
        assertEquals("POS更新失败", expect(1001));
    }
}
