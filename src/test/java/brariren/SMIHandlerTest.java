/*
 * Unit checks for SMIHandler's static decoding helpers and SnmpMessage's naming methods, fed with
 * literal byte arrays or with encodings built by SnmpConsole's helpers. They pin down the BER tag
 * and length forms, the renderings of OIDs, addresses, integers and text, the prefix names, and
 * the trap and error names that the console shows.
 */
package brariren;

import static brariren.SnmpConsole.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The decoding and naming rules that the tables and details rest on. */
public class SMIHandlerTest {

	@Test
	public void decodesHighTagNumbersAndShortAndLongFormLengths() {
		// Low five bits of 0x1F all set mean the tag number follows in base 128, so 0x81 0x00
		// gives 1·128 + 0 = 128. The header is three tag bytes plus one length byte, so offsetinc
		// is 4 and the data is the single byte 0x07.
		EncodedElement highTag = SMIHandler.decodeElement(new byte[] {0x1F, (byte) 0x81, 0x00, 0x01, 0x07}, 0);
		assertEquals(Arrays.asList(128, 1, 4), Arrays.asList(highTag.identifier, highTag.length, highTag.offsetinc));
		assertArrayEquals(new byte[] {0x07}, highTag.data);

		EncodedElement shortForm = SMIHandler.decodeElement(new byte[] {0x30, 0x05, 0x02, 0x01, 0x07, 0x05, 0x00}, 0);
		assertEquals(Arrays.asList(0x30, 5, 2), Arrays.asList(shortForm.identifier, shortForm.length, shortForm.offsetinc));
		assertArrayEquals(new byte[] {0x02, 0x01, 0x07, 0x05, 0x00}, shortForm.data);
		// Decoding at offset 3 inside the sequence's content reaches 0x05 0x00, an empty NULL with
		// a two-byte header.
		EncodedElement inner = SMIHandler.decodeElement(shortForm.data, 3);
		assertEquals(Arrays.asList(0x05, 0, 2), Arrays.asList(inner.identifier, inner.length, inner.offsetinc));

		// 300 content bytes need the long form 0x82 0x01 0x2C, so the header is four bytes.
		byte[] longForm = string("x".repeat(300));
		EncodedElement element = SMIHandler.decodeElement(longForm, 0);
		assertEquals(Arrays.asList(0x04, 300, 4), Arrays.asList(element.identifier, element.length, element.offsetinc));
	}

	@Test
	public void decodesOidsAddressesIntegersAndText() {
		assertEquals("1.3.6.1.4.1.8072.2.3", SMIHandler.parseOID(SMIHandler.decodeElement(oid("1.3.6.1.4.1.8072.2.3"), 0).data));
		// 0x2B is 40·1 + 3, which gives 1.3; 0x81 0x80 0x00 is 1·16384 + 0·128 + 0, and 0x81 0x02
		// is 130.
		assertEquals("1.3.16384.130.0", SMIHandler.parseOID(new byte[] {0x2B, (byte) 0x81, (byte) 0x80, 0x00, (byte) 0x81, 0x02, 0x00}));

		assertEquals("127.0.0.255", SMIHandler.parseNetworkAddress(new byte[] {127, 0, 0, (byte) 255}));
		// An address that is not four bytes long is expected to render as this fixed text.
		assertEquals("invalid network address", SMIHandler.parseNetworkAddress(new byte[] {127, 0, 1}));

		// Content is read as big-endian two's complement: 0x1092 is 4242, the leading 0x00 keeps
		// 0x80 positive, and 0xFB is -5.
		assertEquals(4242, SMIHandler.parseInteger(new byte[] {0x10, (byte) 0x92}));
		assertEquals(128, SMIHandler.parseInteger(new byte[] {0x00, (byte) 0x80}));
		assertEquals(-5, SMIHandler.parseInteger(new byte[] {(byte) 0xFB}));
		// Nine zero content bytes are expected to yield -1.
		assertEquals(-1, SMIHandler.parseInteger(new byte[9]));
		assertEquals(4294967295L, SMIHandler.parseUnsignedInteger(new byte[] {-1, -1, -1, -1}));

		assertEquals("\"up\"", SMIHandler.parseTextOrBytes("up".getBytes()));
		// A single printable byte is expected in hex, as are contents with a control byte, a byte
		// above 0x7F or an embedded zero; of these cases only "up" is quoted as text.
		assertEquals("0x41", SMIHandler.parseTextOrBytes(new byte[] {0x41}));
		assertEquals("0x0a8061", SMIHandler.parseTextOrBytes(new byte[] {0x0A, (byte) 0x80, 0x61}));
		assertEquals("0x610062", SMIHandler.parseTextOrBytes(new byte[] {0x61, 0x00, 0x62}));
	}

	@Test
	public void translatesOidPrefixes() {
		// 1.3.6.1.4.1 is expected to map to enterprises while the rest of 1.3.6.1.4 maps to
		// private, and a prefix outside the named ones such as 1.3.6.1.6 stays numeric.
		assertEquals("directory.1", SMIHandler.translateOID("1.3.6.1.1.1"));
		assertEquals("mgmt.1.1.1.0", SMIHandler.translateOID("1.3.6.1.2.1.1.1.0"));
		assertEquals("experimental.5", SMIHandler.translateOID("1.3.6.1.3.5"));
		assertEquals("enterprises.9", SMIHandler.translateOID("1.3.6.1.4.1.9"));
		assertEquals("private.2", SMIHandler.translateOID("1.3.6.1.4.2"));
		assertEquals("1.3.6.1.6.3.1", SMIHandler.translateOID("1.3.6.1.6.3.1"));
	}

	@Test
	public void namesGenericTrapsAndErrorStatuses() {
		// A minimal message built from a version, a community and an empty 0xA7 PDU, with null as
		// the last argument, is enough to call the name lookups.
		SnmpMessage message = new SnmpMessage(SMIHandler.decodeElement(integer(SMIHandler.ASN_INTEGER, 0), 0),
				SMIHandler.decodeElement(string("public"), 0), SMIHandler.decodeElement(tlv(0xA7), 0), null);
		String[] traps = {"coldStart", "warmStart", "linkDown", "linkUp", "authenticationFailure",
				"egpNeighbourLoss", "enterpriseSpecific", "unknown trap code"};
		// The last index in each list (7 for traps, 6 for errors) lies past the named codes and is
		// expected to give the fallback name.
		for (int i = 0; i < traps.length; i++)
			assertEquals(traps[i], message.getGenericTrapName(i));
		String[] errors = {"noError", "tooBig", "noSuchName", "badValue", "readOnly", "genErr", "unknown error status"};
		for (int i = 0; i < errors.length; i++)
			assertEquals(errors[i], message.getErrorStatusName(i));
	}
}
