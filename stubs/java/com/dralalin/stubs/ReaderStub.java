/*
 * Plays the reader on the far side of a Robolectric BluetoothSocket: one daemon thread reads
 * length-prefixed, DES-encrypted frames from the shadow's output sink, answers each with a 00
 * status byte plus data or a single FF refusal, pushes card data unprompted once a card is set
 * while it waits for one, and after A2 receives a file in YMODEM-style blocks. Tests steer it
 * through public volatile fields that the thread reads on each pass, and can inject a garbled
 * check byte, a refused command, truncated card data or a dropped link.
 */
package com.dralalin.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 读卡器替身 (stand-in for the card reader, a Bluetooth device that cannot be had here).
 * It attaches to a Robolectric BluetoothSocket (the shadow's feeder and sink), runs one thread for
 * the whole run, decodes each DES-framed command and answers as shared/READER.md describes.
 * Whoever starts it sets what it holds: serial number, version, the PIN the holder keys in and the
 * card presented (a swiped card's tracks or an inserted chip card), and the faults it shows: a garbled
 * reply, a refused command, card data that lost its end, a link that drops.
 */
public class ReaderStub implements Runnable {
    /** 序列号，null 时拒绝 B5 */
    public volatile String serialNumber;
    /** A1 返回的版本 <name>=<x.y.z> */
    public volatile String version = "V50=1.0.0";
    /** 持卡人输入的密码，null 时输入无结果 */
    public volatile String pin;
    /** 刷卡：磁道 1、2、3，无数据的磁道为 null */
    public volatile String[] swiped;
    /** 插入的IC卡 */
    public volatile ChipCard inserted;
    /** 下一个应答的校验位出错 */
    public volatile boolean garbleNext;
    /** 以 FF 拒绝的命令 (如 0xC8)，持卡人取消输入密码时为 0xB1 / 0xAC */
    public volatile int refuseCommand;
    /** 刷卡数据末尾丢失的字节数 */
    public volatile int cutCardData;
    /** 断开连接 (此后 SDK 的读取出错)：0xA2 为应答 A2 之后，0x01 / 0x02 为收到该升级数据块之时 */
    public volatile int hangUpOn;
    /** 输入密码时屏幕上显示的金额，不显示时为 null */
    public volatile String shownAmount;
    /** 升级后保存的文件 */
    public volatile String fileName;
    public volatile byte[] file;

    private final PipedOutputStream feeder;
    private final PipedInputStream sink;
    private final InputStream sdkInput;
    private volatile boolean running = true;
    private boolean waitingForCard;
    private byte[] pinKept;
    private String amount;
    private byte[] field55;
    private byte[] reversal;

    public static class ChipCard {
        public String pan, expiry, serviceData, sequence;
        /** 卡片自身的 EMV 标签 (hex)，null 时不返回 EMV 数据 */
        public String emvTags;

        public ChipCard(String pan, String expiry, String serviceData, String sequence, String emvTags) {
            this.pan = pan;
            this.expiry = expiry;
            this.serviceData = serviceData;
            this.sequence = sequence;
            this.emvTags = emvTags;
        }
    }

    public ReaderStub(BluetoothSocket socket) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        feeder = shadow.getInputStreamFeeder();
        sink = shadow.getOutputStreamSink();
        sdkInput = socket.getInputStream();
        Thread thread = new Thread(this, "reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        try {
            while (running) {
                if (sink.available() == 0) {
                    if (waitingForCard && (swiped != null || inserted != null)) {
                        waitingForCard = false;
                        send(cardData());
                    }
                    Thread.sleep(5);
                    continue;
                }
                byte[] head = read(2);
                byte[] body = open(concat(head, read((head[0] & 0xFF) << 8 | (head[1] & 0xFF))));
                send(body == null ? refused() : answer(body));
                if (body != null && body[0] == (byte) 0xA2) {
                    receiveFile();
                }
            }
        } catch (Exception e) {
            if (running) {
                e.printStackTrace();
            }
        }
    }

    private byte[] answer(byte[] body) {
        byte[] p = Arrays.copyOfRange(body, 1, body.length);
        if ((body[0] & 0xFF) == refuseCommand) {
            return refused();
        }
        switch (body[0] & 0xFF) {
            case 0xA1:
                return ok(version.getBytes(StandardCharsets.US_ASCII));
            case 0xA2:
                return ok();
            case 0xA3:
                if (p[0] == 1) {
                    waitingForCard = true;
                    return ok();
                }
                if (!waitingForCard) {
                    return refused();
                }
                waitingForCard = false;
                return ok();
            case 0xB1:
            case 0xAC:
                shownAmount = body[0] == (byte) 0xB1 ? ascii(p, 2, p.length) : null;
                if (pin == null) {
                    return ok();
                }
                return ok(concat(new byte[] {(byte) pin.length()}, pin.getBytes(StandardCharsets.US_ASCII)));
            case 0xB5:
                if (serialNumber == null) {
                    return refused();
                }
                return ok(concat(new byte[] {(byte) serialNumber.length()}, serialNumber.getBytes(StandardCharsets.US_ASCII)));
            case 0xD2:
                pinKept = Arrays.copyOfRange(p, 1, p.length);
                return ok();
            case 0xD1:
                amount = String.format("%012d", Long.parseLong(ascii(p, 1, p.length)));
                return ok();
            case 0xC3:
                if (pinKept == null || amount == null || inserted == null || inserted.emvTags == null) {
                    return refused();
                }
                String date = ascii(p, 7, 21).substring(2, 8);
                field55 = hex(inserted.emvTags + "9F0206" + amount + "9A03" + date);
                return ok(concat(new byte[] {(byte) field55.length}, field55));
            case 0xC8:
                if (inserted == null) {
                    return refused();
                }
                String track = inserted.pan + "=" + inserted.expiry + inserted.serviceData + "|" + inserted.sequence;
                return ok(String.format("%02d%s", track.length() % 100, track).getBytes(StandardCharsets.US_ASCII));
            case 0xC5:
                if (inserted == null) {
                    return refused();
                }
                return ok(("3" + inserted.sequence).getBytes(StandardCharsets.US_ASCII));
            case 0xC7:
                if (field55 == null) {
                    return refused();
                }
                String result = p[1] == 1 ? "11" : p[0] == 1 ? "00" : "10";
                reversal = p[1] == 1 ? field55 : null;
                field55 = null;
                pinKept = null;
                amount = null;
                return ok(concat(new byte[] {2}, result.getBytes(StandardCharsets.US_ASCII)));
            case 0xC6:
                return reversal == null ? refused() : ok(reversal);
            default:
                return refused();
        }
    }

    /** 刷卡或插卡后主动上送的数据 */
    private byte[] cardData() {
        if (inserted != null) {
            return ok(new byte[] {0});
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int flags = 0;
        for (int i = 0; i < 3; i++) {
            if (swiped[i] != null) {
                flags |= 0x10 << i;
                String track = (i == 0 ? "%" : ";") + swiped[i] + "?";
                out.writeBytes(track.getBytes(StandardCharsets.US_ASCII));
            }
        }
        byte[] tracks = out.toByteArray();
        return ok(concat(new byte[] {(byte) flags}, Arrays.copyOf(tracks, tracks.length - cutCardData)));
    }

    /** A2 之后按 YMODEM 方式接收升级文件 */
    private void receiveFile() throws Exception {
        if (hangUpOn == 0xA2) {
            Thread.sleep(100);
            hangUp();
            return;
        }
        while (sink.available() == 0) {
            write(new byte[] {0x43});
            Thread.sleep(100);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String name = null;
        int length = 0;
        boolean eot = false;
        while (running) {
            int head = read(1)[0];
            if (head == 0x04) {
                eot = true;
                write(new byte[] {0x06});
                continue;
            }
            byte[] block = read(head == 0x01 ? 132 : 252);
            if (head == hangUpOn) {
                hangUp();
                return;
            }
            byte[] payload = Arrays.copyOfRange(block, 2, block.length - 2);
            int crc = (block[block.length - 2] & 0xFF) << 8 | (block[block.length - 1] & 0xFF);
            if ((byte) ~block[0] != block[1] || crc != crc16(payload)) {
                write(new byte[] {0x18, 0x18});
                return;
            }
            if (head == 0x02) {
                data.writeBytes(payload);
            } else if (eot) {
                fileName = name;
                file = Arrays.copyOf(data.toByteArray(), length);
                write(new byte[] {0x06});
                return;
            } else {
                int zero = 0;
                while (payload[zero] != 0) {
                    zero++;
                }
                name = new String(payload, 0, zero, StandardCharsets.US_ASCII);
                for (int i = zero + 1; i < zero + 9; i++) {
                    length = length << 8 | (payload[i] & 0xFF);
                }
            }
            write(new byte[] {0x06});
        }
    }

    /** 发出一个 C，SDK 读完后关闭其输入流，之后的读取抛出 IOException，如同蓝牙连接断开 */
    private void hangUp() throws Exception {
        write(new byte[] {0x43});
        while (sdkInput.available() > 0) {
            Thread.sleep(2);
        }
        sdkInput.close();
        running = false;
    }

    private static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = ((crc >> 15) & 1) != ((b >> bit) & 1);
                crc = ((crc << 1) & 0xFFFF) ^ (top ? 0x1021 : 0);
            }
        }
        return crc;
    }

    private static byte[] ok(byte[]... info) {
        return concat(new byte[] {0}, info.length == 0 ? new byte[0] : info[0]);
    }

    private static byte[] refused() {
        return new byte[] {(byte) 0xFF};
    }

    /** 组帧：[n][body][x] 补0至8的倍数，DES 加密后加上长度和校验 */
    public static byte[] frame(byte[] body) {
        byte[] plain = concat(new byte[] {(byte) ((body.length + 1) >> 8), (byte) (body.length + 1)}, body);
        plain = Arrays.copyOf(plain, plain.length + 1);
        plain[plain.length - 1] = xor(plain, plain.length - 1);
        plain = Arrays.copyOf(plain, (plain.length / 8 + 1) * 8);
        byte[] enc = des(Cipher.ENCRYPT_MODE, plain);
        byte[] frame = concat(new byte[] {(byte) ((enc.length + 1) >> 8), (byte) (enc.length + 1)}, enc);
        frame = Arrays.copyOf(frame, frame.length + 1);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    /** 拆帧：校验出错时返回 null */
    public static byte[] open(byte[] frame) {
        if (xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            return null;
        }
        byte[] plain = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(frame, 2, frame.length - 1));
        int n = (plain[0] & 0xFF) << 8 | (plain[1] & 0xFF);
        if (xor(plain, n + 1) != plain[n + 1]) {
            return null;
        }
        return Arrays.copyOfRange(plain, 2, n + 1);
    }

    private void send(byte[] body) throws Exception {
        byte[] frame = frame(body);
        if (garbleNext) {
            garbleNext = false;
            frame[frame.length - 1] ^= 1;
        }
        write(frame);
    }

    /** 写入失败 "Read end dead" 时未写入任何数据，等新的读线程后重试 */
    private void write(byte[] data) throws Exception {
        while (true) {
            try {
                feeder.write(data);
                feeder.flush();
                return;
            } catch (IOException e) {
                if (!running || !"Read end dead".equals(e.getMessage())) {
                    throw e;
                }
                Thread.sleep(5);
            }
        }
    }

    private byte[] read(int n) throws Exception {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            while (sink.available() == 0) {
                Thread.sleep(2);
            }
            data[i] = (byte) sink.read();
        }
        return data;
    }

    private static byte[] des(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec("11111111".getBytes(StandardCharsets.US_ASCII), "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte xor(byte[] data, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++) {
            x ^= data[i];
        }
        return x;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String ascii(byte[] data, int from, int to) {
        return new String(data, from, to - from, StandardCharsets.US_ASCII);
    }

    public static byte[] hex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
