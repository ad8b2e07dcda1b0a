/*
 * Checks the SDK's protocol helpers against ReaderStub's own framing and the base class's crypto:
 * TLV replies parsed into named hex fields, frames built and opened with the shared frame key, and
 * PIN and track data encrypted with the stored key.
 */
package com.dralalin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralalin.stubs.ReaderStub;
import com.dralalin.util.MessageDataUtil;
import com.dralalin.util.NewTLVUtils;
import com.dralalin.util.OperationUtils;
import com.dralalin.util.Utils;
import com.dralalin.util.V50TLVUtils;
import com.dralalin.util.V50Tools;

import org.junit.Test;

import java.util.Map;

public class ProtocolTest extends ReaderTestBase {

    @Test
    public void tlvParsersMapFieldNamesToValueBytes() {
        // Values stay as spaced hex, the same form as the input, so the assertions compare hex
        // text rather than decoded characters.
        Map<String, String> v50 = V50TLVUtils.parseReturnMessage("00 0a 02 04 31 32 33 34 11 02 30 30");
        assertEquals("31 32 33 34", v50.get("caerdnum"));
        assertEquals("30 30", v50.get("respcode"));
        Map<String, String> tlv = NewTLVUtils.parseReturnMessage("02 02 62 17 14 02 25 06 23 00");
        assertEquals("62 17", tlv.get("cardNum"));
        assertEquals("25 06", tlv.get("expireDate"));
        // A field absent from the reply gives null, not an empty string.
        assertNull(tlv.get("serialNum"));
    }

    @Test
    public void framesAreDesEncryptedWithLengthAndCheckBytes() {
        // Arrays.toString makes the assertion compare contents rather than array identity;
        // ReaderStub.frame uses the same fixed DES key, so equality means generate pads, encrypts
        // and adds length and check bytes exactly as the reader side expects.
        assertEquals(java.util.Arrays.toString(ReaderStub.frame(new byte[] {(byte) 0xC7, 0x01, 0x00})),
                java.util.Arrays.toString(OperationUtils.generate("C7 01 00", "11111111")));

        byte[] reply = ReaderStub.frame(new byte[] {0x00, 'S', 'N'});
        byte[] message = MessageDataUtil.getReceiveMessage(reply, "11111111");
        // The status word is the first body byte and the message info the bytes after it.
        assertEquals("00", MessageDataUtil.getStatusWord(message));
        assertEquals("SN", new String(MessageDataUtil.getMessageInfo(message)));

        // The last byte is the XOR of every byte before it, so flipping its low bit must make
        // getReceiveMessage reject the reply with null.
        reply[reply.length - 1] ^= 1;
        assertNull(MessageDataUtil.getReceiveMessage(reply, "11111111"));
    }

    @Test
    public void pinBlockAndTracksAreEncryptedWithTheStoredKey() throws Exception {
        V50SDK.setPinKey(PIN_KEY, handler);
        // Waiting for 1111 lets the SDK finish storing the key before anything is encrypted with
        // it.
        expect(1111);
        String pan = "6217995840024661373";
        assertEquals(pinBlock("123456", pan), Utils.getEncodePin("123456", pan, PIN_KEY));
        String track = "6217995840024661373D2506FFFFFFFF";
        // The expectation is the 'D' form encrypted with single DES under an 8-byte key, so this
        // holds only if encode maps '=' back to 'D' and uses the 16-digit key as one DES key.
        assertEquals(encrypt(track, "0123456789ABCDEF"), V50Tools.encode(track.replace('D', '='), "0123456789ABCDEF"));
    }
}
