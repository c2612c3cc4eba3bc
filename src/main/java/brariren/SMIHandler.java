package brariren;

import java.math.BigInteger;

public class SMIHandler {

	// object identifier directories
	public final static String SMI_OID_DIRECTORY     = new String("1.3.6.1.1");
	public final static String SMI_OID_MGMT          = new String("1.3.6.1.2");
	public final static String SMI_OID_EXPERIMENTAL  = new String("1.3.6.1.3");
	public final static String SMI_OID_PRIVATE       = new String("1.3.6.1.4");
	public final static String SMI_OID_ENTERPRISES   = new String("1.3.6.1.4.1");

	// ASN.1 standard types
	public final static int ASN_BOOLEAN         = 0x01;
	public final static int ASN_INTEGER         = 0x02;
	public final static int ASN_PBITSTRING      = 0x03;
	public final static int ASN_CBITSTRING      = 0x23;
	public final static int ASN_POCTETSTRING    = 0x04;
	public final static int ASN_COCTETSTRING    = 0x24;
	public final static int ASN_NULL            = 0x05;
	public final static int ASN_OBJECTIDENTIFIER= 0x06;
	public final static int ASN_REAL            = 0x09;
	public final static int ASN_SEQUENCE        = 0x30; // sequence or sequence of
	public final static int ASN_SET             = 0x31; // set or set of
	

	// SMI extensions
	public final static int ASN_SMI_IPADDRESS   = 0x40;
	public final static int ASN_SMI_COUNTER     = 0x41;
	public final static int ASN_SMI_GAUGE       = 0x42;
	public final static int ASN_SMI_TIMETICKS   = 0x43;
	public final static int ASN_SMI_OPAQUE      = 0x44;


	// bitmask constants
	public static final int BIT1 = 0x01;
	public static final int BIT2 = 0x02;
	public static final int BIT3 = 0x04;
	public static final int BIT4 = 0x08;
	public static final int BIT5 = 0x10;
	public static final int BIT6 = 0x20;
	public static final int BIT7 = 0x40;
	public static final int BIT8 = 0x80;

	/* decodes an arbitrary ASN.1 encoded block of data
	 * and returns an object holding identifier, length,
	 * data and the number of header bytes read
	 */
	public static EncodedElement decodeElement(byte[] data, int pos) {
		// pos must point at an identifier octet. offsetinc counts identifier and length octets
		// only, so the next element starts at pos+offsetinc+length. Example: 02 01 05 gives
		// identifier 2, offsetinc 2, length 1, data {05}.
		int offset = pos;
		EncodedElement decodedElement = new EncodedElement();
		int tmpInt=0; int tmpByte;
		boolean bits;

		// read identifier
		tmpByte = data[offset++];
		// convert byte to integer and avoid negative numbers
		// by using two's complement
		if ( tmpByte < 0 )tmpByte = 256 + tmpByte;
		tmpInt = tmpByte;
		decodedElement.offsetinc=1;

		// All five low bits set means the tag number follows in 7-bit groups. identifier then
		// holds only that number, and the first octet's class bits are dropped. Example: 1F 81 01
		// gives 129, offsetinc 3.
		if ( (tmpByte & 0x1F) == 0x1F ) {
			// handle high id tag numbers
			bits = true;
			StringBuffer bitString = new StringBuffer();

			while ( bits == true ) {
				decodedElement.offsetinc++;

				tmpByte = data[offset++];
				// convert byte to integer if negative
				if ( tmpByte < 0 )tmpByte = 256 + tmpByte;

				// get lower 7 bits of the byte
				StringBuffer tmpS = new StringBuffer(Integer.toBinaryString(tmpByte & (~BIT8)));
				
				// align the bits, seven to each octet
				for (int i=tmpS.length(); i<7; i++)
					tmpS.insert(0, '0');
				bitString.append(tmpS);
				// a clear bit 8 marks the last octet of the tag number
				if ( (tmpByte & BIT8) == 0 ) {
					// More than four tag octets exceed 31 bits, and parseInt throws.
					tmpInt = Integer.parseInt(bitString.toString(), 2);
					// avoid negative numbers
					if ( tmpInt < 0 )
						tmpInt += (int)Math.pow(2, bitString.toString().length()-1);
					bits = false;
				}
			}
		}

		decodedElement.identifier = tmpInt;

		// read length
		tmpByte = data[offset++];
		tmpInt=0;
		// convert byte to integer and avoid negative numbers
		// by using two's complement
		if ( tmpByte < 0 )tmpByte = 256 + tmpByte;
		tmpInt = tmpByte;
		decodedElement.offsetinc++;

		// Long form: the low seven bits give the count of length octets. Example: 82 01 2C gives
		// 300, offsetinc 4. A count of 0 leaves no digits, and parseInt throws.
		if ( (tmpByte & BIT8) == BIT8 ) {
			// handle long form length
			tmpInt = tmpInt & (~BIT8);

			// get bits 6 - 0
			StringBuffer bitString = new StringBuffer();
			if ( tmpInt < 0 )
				tmpInt += 64;
			// read len bytes
			decodedElement.offsetinc += tmpInt;
			for (int i=0; i<tmpInt; i++) {
				tmpByte = data[offset++];
				// convert byte to integer if negative
				if ( tmpByte < 0 )tmpByte = 256 + tmpByte;
				StringBuffer tmpS = new StringBuffer(Integer.toBinaryString(tmpByte));

				// add leading bits
				for (int j=tmpS.length(); j<8; j++)
					tmpS.insert(0, '0');
				bitString.append(tmpS.toString());
			}
			tmpInt = Integer.parseInt(bitString.toString(), 2);
			// avoid negative numbers
			if ( tmpInt < 0 )
				tmpInt += (int)Math.pow(2, bitString.toString().length()-1);
		}

		decodedElement.length = tmpInt;

		// read the data
		byte[] myData = new byte[tmpInt];
		for (int i=0; i<tmpInt; i++) {
			myData[i] = data[i+offset];
		}
		decodedElement.data = myData;

		return decodedElement;
	}

	// parse an OID
	public static String parseOID(byte[] data) {
		// Groups collect until an octet with bit 8 clear. The first component packs two numbers as
		// 40*X+Y. Example: 2B 06 01 81 00 gives "1.3.6.1.128". A trailing octet with bit 8 set is
		// dropped. Empty data gives "".
		StringBuffer myS = new StringBuffer();
		int tmpInt;
		StringBuffer idBits = new StringBuffer();
		long tmpLong;
		long minor, major;
		int first=1;
		for (int i=0; i<data.length; i++) {

			// convert byte to integer and avoid negative numbers
			// by using two's complement
			tmpInt = data[i];
			if ( tmpInt < 0 )tmpInt = 256 + tmpInt;

			// get the last 7 bits and append it to the buffer
			StringBuffer tmpS = new StringBuffer(Integer.toBinaryString(tmpInt&(~BIT8)));
			// align the bits, seven to each octet
			for (int j=tmpS.length(); j<7; j++)
				tmpS.insert(0, '0');
			idBits.append(tmpS.toString());
			if ( ( tmpInt & BIT8 ) == 0 ) {
				// last bit in this octet has not been set,
				// so the end of a component has been reached
				tmpLong = Long.parseLong(idBits.toString(), 2);
				// avoid negative numbers
				if ( tmpLong < 0 )
					tmpLong += (long)Math.pow(2, idBits.toString().length()-1);

				if ( first == 1 ) {
					// the first two components of the OID must be calculated
					major=tmpLong / 40;
					minor=tmpLong % 40;
					myS.append(Long.toString(major) + ".");
					myS.append(Long.toString(minor) + ".");
				}
				else
					myS.append(Long.toString(tmpLong) + ".");

				// reset the buffer
				idBits = new StringBuffer();

				first++;
			}
		}
		if ( myS.toString().endsWith(".") )
			myS.deleteCharAt(myS.length()-1);
		return myS.toString();
	}

	// translates numeric OID into a textual representation
	public static String translateOID(String oid) {
		StringBuffer tmpS = new StringBuffer(oid);
		// Plain prefix match. ENTERPRISES must be tested before PRIVATE, which is its prefix.
		// Example: "1.3.6.1.4.1.9" becomes "enterprises.9".
		if ( oid.startsWith(SMI_OID_MGMT) )
			tmpS.replace(0, SMI_OID_MGMT.length(), "mgmt");
		else if ( tmpS.toString().startsWith(SMI_OID_DIRECTORY) )
			tmpS.replace(0, SMI_OID_DIRECTORY.length(), "directory");
		else if ( tmpS.toString().startsWith(SMI_OID_EXPERIMENTAL) )
			tmpS.replace(0, SMI_OID_EXPERIMENTAL.length(), "experimental");
		else if ( tmpS.toString().startsWith(SMI_OID_ENTERPRISES) )
			tmpS.replace(0, SMI_OID_ENTERPRISES.length(), "enterprises");
		else if ( tmpS.toString().startsWith(SMI_OID_PRIVATE) )
			tmpS.replace(0, SMI_OID_PRIVATE.length(), "private");

		return tmpS.toString();
	}

	// converts the raw byte data in network byte order
	// into readable IP address with decimal places
	public static String parseNetworkAddress(byte[] data) {
		StringBuffer resultS;
		int tmpInt;
		if ( data.length != 4 )
			return "invalid network address";

		resultS = new StringBuffer();
		for (int i=0; i<4; i++) {
			// convert byte to integer and avoid negative numbers
			// by using two's complement
			tmpInt = data[i];
			if ( tmpInt < 0 )tmpInt = 256 + tmpInt;
			resultS.append(Integer.toString(tmpInt));
			if ( i < 3 ) resultS.append(".");
		}
		return resultS.toString();
	}

	// returns long value
	public static long parseInteger(byte[] data) {
		StringBuffer resultS;
		String hexS;
		// Over eight octets returns -1, which cannot be told apart from an encoded -1.
		if ( data.length > 8 ) {
			return -1;
		}
		resultS = new StringBuffer();
		for (int i=0; i<data.length; i++) {
			// toHexString sign-extends negative bytes, for example "ffffff80", so only the last
			// two digits are kept. Empty data makes BigInteger throw.
			hexS = Integer.toHexString(data[i]);
			if ( hexS.length() > 2 )
				resultS.append(hexS.substring(hexS.length()-2));
			else {
				// keep two hex digits per byte
				if ( hexS.length() < 2 )
					resultS.append("0");
				resultS.append(hexS);
			}
		}
		// Example: FF 38 reads 65336; the sign step below subtracts 65536, giving -200. Eight
		// octets already wrap to two's complement in longValue.
		long tempLong = new BigInteger(resultS.toString(), 16).longValue();
		// INTEGER is signed: a set top bit in the first octet makes the value negative
		if ( data.length < 8 && data[0] < 0 )
			tempLong -= 1L << (8 * data.length);
		return tempLong;
	}

	// returns an unsigned integer
	public static long parseUnsignedInteger(byte[] data) {

		// Over eight octets returns -1. Eight octets with the top bit set exceed Long.MAX_VALUE,
		// and parseLong throws, as it does on empty data.
		if ( data.length > 8 ) {
			return -1;
		}

		// Example: 00 FF gives "00ff", which is 255.
		String hexS = getByteString(data);
		long tempLong = Long.parseLong(hexS, 16);
		// avoid negative numbers
		if ( tempLong < 0 )
			tempLong += (long)Math.pow(16, hexS.length()-1);

		return tempLong;
	}

	/**
	 * Quoted text only when every byte is 0 or 32..127 and there is more than one byte. A 0 is
	 * allowed only as the last byte. Anything else gives "0x" plus hex. Example: 68 69 gives "hi"
	 * in quotes; 01 02 gives 0x0102. Empty data gives two quotes.
	 */
	public static String parseTextOrBytes(byte[] data) {
		boolean isText=true;
		int tmpInt=0;
		String resultS;

		if ( data.length == 1 )
			// do not accept single bytes as ASCII
			isText = false;
		for (int i=0; i<data.length; i++) {
			tmpInt = data[i];
			if ( tmpInt < 0 )tmpInt = 256 + tmpInt;
			// try to deny undisplayable ascii characters
			// TODO: get valid ascii characters
			if ( tmpInt > 0 && tmpInt < 32 )
				isText=false;
			else if ( tmpInt > 127 )
				isText=false;
			else if ( tmpInt==0 && i+1<data.length )
				// try to deny NULL
				isText=false;

			if ( isText == false ) break;
		}

		if ( isText == true )
			resultS = new StringBuffer().append("\"").append(new String(data)).append("\"").toString();
		else {
			resultS = new StringBuffer().append("0x").append(getByteString(data)).toString();
		}
		return resultS;
		
	}

	// returns the bytes in hex form without leading 0x
	public static String getByteString(byte[] data) {
		// Always two lowercase hex digits per byte. Empty data gives "".
		StringBuffer byteString = new StringBuffer();
		for (int i=0; i<data.length; i++) {
			int tmpInt = data[i];
			if ( tmpInt < 0 )tmpInt = 256 + tmpInt;
			if ( tmpInt < 16 )
				byteString.append(new StringBuffer().append("0").append(Integer.toHexString(tmpInt)).toString());
			else
				byteString.append(Integer.toHexString(tmpInt));
		}
		return byteString.toString();
	}

}
