/*
 * Drives V50SDK end to end against ReaderStub: each test calls init, sets what the reader holds or
 * which fault it shows, makes one SDK call at a time and asserts message codes and objects in
 * arrival order. A successful sale passes 1007 and 1008 and ends in 1004 for a swiped card or 1005
 * for a chip card; failures end in 1006 with a reason text. refuseCommand and cutCardData stay set
 * for the rest of a test, while garbleNext spoils one reply only.
 */
package com.dralalin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dralalin.app.CBApplication;
import com.dralalin.bean.V50ICCardBean;
import com.dralalin.bean.V50MagneticCardBean;
import com.dralalin.stubs.ReaderStub;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class V50SDKTest extends ReaderTestBase {
    private static final String PAN = "6217995840024661373";
    /**
     * Raw tracks one to three without start and end sentinels; ReaderStub adds those when it sends
     * the card data.
     */
    private static final String[] TRACKS = {"B6217995840024661373^ZHANG/SAN^2506220",
            "6217995840024661373=25062201234567", "996217995840024661373=1561560000000000003"};
    /**
     * The card's own EMV data as hex; ReaderStub appends the amount and date tags to it when the
     * SDK asks for field 55.
     */
    private static final String EMV_TAGS = "9F2608B97D1145E7DE45659F270180";

    private static ReaderStub.ChipCard chip(String emvTags) {
        return new ReaderStub.ChipCard("6228480402564890018", "2512", "2201234567", "001", emvTags);
    }

    /**
     * Builds the clear track text the SDK encrypts: '=' becomes 'D', then F is added at least once
     * until the length is a multiple; track two, 34 characters, gains 14 F to reach 48, and track
     * three, 41, gains 7 to reach 48.
     */
    private static String padded(String data, int multiple) {
        StringBuilder sb = new StringBuilder(data.replace('=', 'D'));
        do {
            sb.append('F');
        } while (sb.length() % multiple != 0);
        return sb.toString();
    }

    /**
     * Sale without the amount shown that must succeed with a chip card and yield its bean.
     */
    private V50ICCardBean saleWithChip() throws InterruptedException {
        V50SDK.startPOS(handler, "1.00", false);
        expect(1007);
        expect(1008);
        return (V50ICCardBean) expect(1005);
    }

    /** 刷卡到输入密码之后失败，返回 1006 的原因 */
    private Object saleFailsAfterPin() throws InterruptedException {
        V50SDK.startPOS(handler, "1.00", true);
        expect(1007);
        expect(1008);
        return expect(1006);
    }

    @Test
    public void connectStoresTheSocketForLaterCalls() throws Exception {
        init();
        // The same stream object shows that init stored this socket in the application's
        // connection.
        assertSame(socket.getInputStream(), CBApplication.getInstance().getConnection().getInputStream());
    }

    @Test
    public void serialNumber() throws Exception {
        init();
        reader.serialNumber = "V50A0012345";
        V50SDK.getSN(handler);
        assertEquals("V50A0012345", expect(1011));
        reader.serialNumber = null;
        V50SDK.getSN(handler);
        // With no serial number ReaderStub refuses, and 1012 carries the failure text instead of
        // 1011.
        assertEquals("获取SN失败", expect(1012));
    }

    @Test
    public void magneticSaleWithAndWithoutAmountShown() throws Exception {
        init();
        V50SDK.setPinKey(PIN_KEY, handler);
        expect(1111);
        reader.pin = "123456";
        reader.swiped = TRACKS;
        V50SDK.startPOS(handler, "1.00", true);
        expect(1007);
        expect(1008);
        V50MagneticCardBean bean = (V50MagneticCardBean) expect(1004);
        assertEquals(PAN, bean.getCardNo());
        assertEquals("2506", bean.getExpireDate());
        // PIN block and tracks are checked against 3DES under PIN_KEY, with track two padded to 48
        // hex digits and track three to a multiple of 16.
        assertEquals(pinBlock("123456", PAN), bean.getPin());
        assertEquals(encrypt(padded(TRACKS[1], 48), PIN_KEY), bean.getTrackTwo());
        assertEquals(encrypt(padded(TRACKS[2], 16), PIN_KEY), bean.getTrackThree());
        // Showing the amount makes ReaderStub record "1.00"; the call without it below leaves
        // shownAmount null.
        assertEquals("1.00", reader.shownAmount);

        V50SDK.startPOS(handler, "1.00", false);
        expect(1007);
        expect(1008);
        assertEquals(PAN, ((V50MagneticCardBean) expect(1004)).getCardNo());
        assertNull(reader.shownAmount);
    }

    @Test
    public void magneticSaleMistakes() throws Exception {
        init();
        reader.swiped = TRACKS;
        // ReaderStub starts with no PIN, so an empty PIN entry fails the same way as the refused
        // one below.
        assertEquals("没有获取到密码", saleFailsAfterPin());

        // 持卡人取消输入密码
        reader.refuseCommand = 0xB1;
        assertEquals("没有获取到密码", saleFailsAfterPin());

        // 最后一个磁道缺少结束符
        reader.cutCardData = 1;
        V50SDK.startPOS(handler, "1.00", true);
        expect(1007);
        assertEquals("没读到卡数据", expect(1006));

        reader.swiped = null;
        // The garbled reply is the sale's first one, so 1006 comes without 1007.
        reader.garbleNext = true;
        V50SDK.startPOS(handler, "1.00", true);
        assertEquals("打开刷卡器返回信息错误", expect(1006));

        // 刷卡数据校验出错
        V50SDK.startPOS(handler, "1.00", true);
        expect(1007);
        // garbleNext is set before swiped so that the card data frame is the reply that gets
        // garbled; the other order could let the data go out intact first.
        reader.garbleNext = true;
        reader.swiped = TRACKS;
        assertEquals("刷卡失败", expect(1006));
    }

    @Test
    public void chipSale() throws Exception {
        init();
        V50SDK.setPinKey(PIN_KEY, handler);
        expect(1111);
        reader.pin = "123456";
        reader.inserted = chip(EMV_TAGS);
        V50SDK.startPOS(handler, "1.00", true);
        expect(1007);
        expect(1008);
        V50ICCardBean bean = (V50ICCardBean) expect(1005);
        String today = new SimpleDateFormat("yyMMdd").format(new Date());
        assertEquals("6228480402564890018", bean.getCardNo());
        assertEquals("2512", bean.getExpireDate());
        assertEquals("001", bean.getData23());
        // ReaderStub's field 55 is the card's tags, the amount as 12 digits and today's date as
        // yyMMdd; "1.00" must reach it as 100, giving 000000000100, and the SDK hands the hex back
        // lowercase.
        assertEquals((EMV_TAGS + "9F0206000000000100" + "9A03" + today).toLowerCase(), bean.getData55());
        assertEquals(pinBlock("123456", "6228480402564890018"), bean.getPin());
        // Chip track two is PAN, '=', expiry and service data, 34 characters padded to 48.
        assertEquals(encrypt(padded("6228480402564890018=25122201234567", 48), PIN_KEY), bean.getTrackTwo());
    }

    @Test
    public void chipSaleMistakes() throws Exception {
        init();
        reader.pin = "123456";
        reader.inserted = chip(null);
        // Without EMV tags ReaderStub refuses the field 55 request, giving the chip data failure.
        assertEquals("没有获取到IC卡信息", saleFailsAfterPin());

        // 读卡器不给卡号 (C8)、23域 (C5)
        reader.inserted = chip(EMV_TAGS);
        // Refusing either command yields the same chip data reason.
        for (int command : new int[] {0xC8, 0xC5}) {
            reader.refuseCommand = command;
            assertEquals("没有获取到IC卡信息", saleFailsAfterPin());
        }

        // 持卡人取消输入密码
        reader.refuseCommand = 0xB1;
        assertEquals("没有获取到密码", saleFailsAfterPin());
    }

    @Test
    public void cancelWaitForCard() throws Exception {
        init();
        V50SDK.cancelWaitForCard(handler);
        // Cancelling while nothing waits draws 1010; after 1007 the same call draws 1009, and the
        // sale then sends nothing further.
        expect(1010);
        V50SDK.startPOS(handler, "1.00", true);
        expect(1007);
        V50SDK.cancelWaitForCard(handler);
        expect(1009);
        assertNull(messages.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void cardNumberSwipedOrInserted() throws Exception {
        init();
        reader.swiped = TRACKS;
        V50SDK.getCardNumber(handler);
        expect(1015);
        // 1015 precedes the card number whether it comes from swiped track two or from the chip.
        assertEquals(PAN, expect(1013));

        reader.swiped = null;
        reader.inserted = chip(EMV_TAGS);
        V50SDK.getCardNumber(handler);
        expect(1015);
        assertEquals("6228480402564890018", expect(1013));

        reader.refuseCommand = 0xC8;
        V50SDK.getCardNumber(handler);
        expect(1015);
        // A refused C8 turns the chip path into 1014 with the chip data reason.
        assertEquals("没有获取到IC卡信息", expect(1014));

        reader.inserted = null;
        reader.swiped = TRACKS;
        reader.cutCardData = 1;
        V50SDK.getCardNumber(handler);
        expect(1015);
        assertEquals("没读到卡数据", expect(1014));

        reader.swiped = null;
        reader.garbleNext = true;
        V50SDK.getCardNumber(handler);
        // A garbled first reply fails before 1015 is ever sent.
        assertEquals("打开刷卡器返回信息错误", expect(1014));
    }

    @Test
    public void icPayResult() throws Exception {
        init();
        reader.pin = "123456";
        reader.inserted = chip(EMV_TAGS);
        V50SDK.sendICPayResult(handler, "91 02 30 30", "30 31", "30 30", "", "01", "00");
        // With no chip sale before it ReaderStub holds no field 55 and refuses the result, giving
        // 1016.
        assertEquals("写入IC卡失败", expect(1016));
        saleWithChip();
        // One result clears the field 55 a sale left behind, so a new sale precedes each call;
        // only the fifth argument differs between the 1017 and 1018 cases.
        V50SDK.sendICPayResult(handler, "91 02 30 30", "30 31", "30 30", "", "01", "00");
        expect(1017);
        saleWithChip();
        V50SDK.sendICPayResult(handler, "91 02 30 30", "30 31", "30 30", "", "00", "00");
        expect(1018);
    }

    @Test
    public void reversalData() throws Exception {
        init();
        V50SDK.getFlushesInfo(handler);
        // No reversal data is held yet, so ReaderStub refuses and 1021 follows.
        expect(1021);
        reader.pin = "123456";
        reader.inserted = chip(EMV_TAGS);
        String data55 = saleWithChip().getData55();
        V50SDK.sendICPayResult(handler, "", "", "", "", "00", "01");
        // This result makes ReaderStub keep the sale's field 55 as reversal data, which
        // getFlushesInfo then returns unchanged with 1020.
        expect(1019);
        V50SDK.getFlushesInfo(handler);
        assertEquals(data55, expect(1020));
    }
}
