package brariren;

/**
 * An EncodedElement object describes an element contained in a DER-encoded 
 * byte-stream. It is common, but not required, that DER elements be used
 * in conjunction with SNMP messages. It is usually desirable to extract
 * information about an element without loss of information; this structure
 * exists for this purpose.
 *
 */
class EncodedElement {
	/**
	 * Encoding type
	 */
	public int identifier, idTag, idClass, idEncoding;
	/**
	 * Length of the data contained in this element
	 */
	public int length;
	/**
	 * Data contained in this element
	 */
	public byte[] data;
	/**
	 * Number of bytes removed from the encoded byte-stream to create
	 * this element (beyond that required to hold the data contained in
	 * the element).
	 */
	public int offsetinc;
}
