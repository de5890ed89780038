/*
 * Tests APICryptDriver with one driver at each end of a connection. The frame helper encrypts text
 * and strips the trailing zero byte that ends each transmitted frame, and the text helper decrypts
 * a frame back into a UTF-8 string. The tests cover encrypted round trips in both directions,
 * refusal when the receiver missed the first frame, plain pass-through, and reset.
 */
package net.pelvitia.internal.api.secure;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class APICryptDriverTest {

	private static byte[] frame(APICryptDriver sender, String text) throws Exception {
		byte[] tx=sender.encrypt(text.getBytes(StandardCharsets.UTF_8));
		// The last byte must be zero, because it ends the frame and is not payload.
		assertEquals(0,tx[tx.length-1]);
		return Arrays.copyOf(tx,tx.length-1);
	}

	private static String text(APICryptDriver receiver, byte[] frame) throws Exception {
		return new String(receiver.decrypt(frame),StandardCharsets.UTF_8);
	}

	@Test
	public void encryptedModeCarriesMessagesBothWays() throws Exception {
		APICryptDriver a=new APICryptDriver();
		APICryptDriver b=new APICryptDriver(7);
		assertTrue(b.isEncrypted());
		byte[] first=frame(a,"hello");
		// The frame is Base64 text, so the plaintext must not show through.
		assertFalse(new String(first,StandardCharsets.US_ASCII).contains("hello"));
		// one 256-bit Rijndael block holds the handshake, the message and its padding
		assertEquals(32,Base64.decode(first).length);
		assertEquals("hello",text(b,first));
		// Once the first frame has been accepted, later frames decrypt and the receiver can
		// answer.
		assertEquals("second",text(b,frame(a,"second")));
		assertEquals("reply",text(a,frame(b,"reply")));
	}

	@Test
	public void firstMessageWithoutHandshakeIsRefused() throws Exception {
		APICryptDriver a=new APICryptDriver();
		// This first frame carries the handshake and is dropped, so the receiver sees only the
		// second frame.
		frame(a,"hello");
		byte[] second=frame(a,"second");
		APICryptDriver b=new APICryptDriver();
		try {
			b.decrypt(second);
			fail();
		} catch (Exception e) {
			assertEquals("Secure API socket failed handshaking",e.getMessage());
		}
	}

	@Test
	public void plainModePassesMessagesUnchanged() throws Exception {
		APICryptDriver a=new APICryptDriver(APICryptDriver.ENCRYPT_TYPE_NONE);
		assertFalse(a.isEncrypted());
		// Plain mode only appends the zero terminator.
		assertArrayEquals("abc\0".getBytes(StandardCharsets.US_ASCII),a.encrypt("abc".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("abc",text(a,"abc".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void resetStartsNewConnection() throws Exception {
		APICryptDriver a=new APICryptDriver();
		APICryptDriver b=new APICryptDriver();
		text(b,frame(a,"hello"));
		// Both ends are reset together before the next exchange.
		a.reset();
		b.reset();
		assertEquals("again",text(b,frame(a,"again")));
	}
}
