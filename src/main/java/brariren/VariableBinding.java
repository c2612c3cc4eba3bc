/*
 * Decodes one binding's raw OID and value bytes into numeric and named OID strings plus hex and
 * display forms of the value.
 */
package brariren;

class VariableBinding {

	public String numericOID;
	public String textualOID;
	public String value;
	public String textValue;

	VariableBinding(byte[] oid, byte[] value) {
		this.numericOID = SMIHandler.parseOID(oid);
		this.textualOID = SMIHandler.translateOID(this.numericOID);
		this.value = SMIHandler.getByteString(value);
		this.textValue = SMIHandler.parseTextOrBytes(value);
	}
}
