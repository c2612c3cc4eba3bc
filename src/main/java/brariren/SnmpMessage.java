/*
 * Builds a decoded view of one SNMP message from three top-level elements the caller has already
 * split out: version, community and PDU. The constructor stores the PDU tag as the message type
 * and passes the PDU content to the trap parser or to the request/response parser. Each parser
 * walks the content element by element with SMIHandler.decodeElement, fills the public fields,
 * builds the variables vector through parseMibVariable, and sets isValid only as its last step.
 */
package brariren;

import java.net.InetAddress;
import java.util.Vector;

public class SnmpMessage {

	// SNMP specific ASN.1 types
	public final static int ASN_SNMP_GETREQUEST     = 0xA0;
	public final static int ASN_SNMP_GETNEXTREQUEST = 0xA1;
	public final static int ASN_SNMP_GETRESPONSE    = 0xA2;
	public final static int ASN_SNMP_SETREQUEST     = 0xA3;
	public final static int ASN_SNMP_TRAP           = 0xA4;

	/**
	 * False until a PDU parser finishes; stays false for PDU tags the constructor does not
	 * recognise.
	 */
	public boolean isValid;

	public InetAddress originator;

	// global fields
	public int version;
	public String community;
	public int type;

	// data fields common to various packet types
	public String messageName;
	public long requestID;
	public int errorStatus;
	public int errorIndex;
	/**
	 * VariableBinding entries in the order they appear in the PDU; once either parser has run this
	 * is an empty vector rather than null.
	 */
	public Vector variables;

	// string description of errorStatus
	public String errorStatusName;

	// trap messages
	public String numericOID;
	public String textualOID;
	public String agentAddress;
	public int genericTrapNumber;
	public String genericTrapName;
	public int specificTrapNumber;
	public String timeElapsed;
	public long timeTicks;

	public SnmpMessage(EncodedElement versionE, EncodedElement communityE, EncodedElement pduE, InetAddress originatorAddress) {
		this.isValid = false;
		this.originator = originatorAddress;
		// The encoded version field counts from zero, so an encoded 0 is stored as 1.
		this.version = (int)SMIHandler.parseUnsignedInteger(versionE.data) + 1;
		this.community = new String(communityE.data);
		// type must be set before the switch because parseMessagePDU reads it to choose
		// messageName.
		this.type = pduE.identifier;

		// parse message dependent parts
		switch (pduE.identifier) {
			case SnmpMessage.ASN_SNMP_GETREQUEST:
				this.parseMessagePDU(pduE.data);
				break;
			case SnmpMessage.ASN_SNMP_GETNEXTREQUEST:
				this.parseMessagePDU(pduE.data);
				break;
			case SnmpMessage.ASN_SNMP_GETRESPONSE:
				this.parseMessagePDU(pduE.data);
				break;
			case SnmpMessage.ASN_SNMP_SETREQUEST:
				this.parseMessagePDU(pduE.data);
				break;
			case SnmpMessage.ASN_SNMP_TRAP:
				this.parseTrapPDU(pduE.data);
				break;
			default:
				// Unknown PDU tags are marked with type 0 and no parser runs, so isValid stays
				// false.
				this.type = 0;
				break;
		}
	}

	protected void parseTrapPDU(byte[] data) {
		int pos=0;

		EncodedElement oid = SMIHandler.decodeElement(data, pos);
		this.numericOID = SMIHandler.parseOID(oid.data);
		this.textualOID = SMIHandler.translateOID(this.numericOID);
		// Each step moves pos past the element's header bytes (offsetinc) and its content; e.g. a
		// one-byte tag, a length byte of 4 and four address bytes give offsetinc 2 and move pos by
		// 6.
		pos+=oid.offsetinc+oid.length;

		EncodedElement agentAddress = SMIHandler.decodeElement(data, pos);
		this.agentAddress = SMIHandler.parseNetworkAddress(agentAddress.data);
		pos+=agentAddress.offsetinc+agentAddress.length;

		EncodedElement genericTrap = SMIHandler.decodeElement(data, pos);
		this.genericTrapNumber = (int)SMIHandler.parseInteger(genericTrap.data);
		this.genericTrapName = this.getGenericTrapName(this.genericTrapNumber);
		pos+=genericTrap.offsetinc+genericTrap.length;

		EncodedElement specificTrap = SMIHandler.decodeElement(data, pos);
		this.specificTrapNumber = (int)SMIHandler.parseInteger(specificTrap.data);
		pos+=specificTrap.offsetinc+specificTrap.length;

		EncodedElement time = SMIHandler.decodeElement(data, pos);
		// Only a TimeTicks element (tag 0x43) is decoded as an unsigned count; any other tag still
		// moves pos below.
		if ( time.identifier == SMIHandler.ASN_SMI_TIMETICKS ) {
			this.timeElapsed = SMIHandler.getByteString(time.data);
			this.timeTicks = SMIHandler.parseUnsignedInteger(time.data);
		}
		else {
			this.timeElapsed = "unknown";
            this.timeTicks=0;
		}
		pos+=time.offsetinc+time.length;

		// sometimes trap PDUs do not contain any variable bindings
		this.variables = new Vector();
		// Bindings are parsed only when at least two bytes remain after the timestamp, so a PDU
		// that ends there yields an empty list.
		if ( pos < data.length-1 ) {
			// parse variable binding list
			EncodedElement variableList = SMIHandler.decodeElement(data, pos);
			pos+=variableList.offsetinc+variableList.length;

			if ( variableList.identifier == SMIHandler.ASN_SEQUENCE && variableList.length > 0 ) {
				boolean finished=false;
				int variablePos=0;
	
				// Decodes one binding per pass from variablePos and stops once the offset reaches
				// the list length; entries that are not sequences are dropped but still skipped
				// over.
				while ( finished==false ) {
					EncodedElement varBinding = SMIHandler.decodeElement(variableList.data, variablePos);
	
					VariableBinding myMib = this.parseMibVariable(varBinding);
					if ( myMib != null )
						this.variables.addElement(myMib);
	
					variablePos+=varBinding.offsetinc+varBinding.length;
					if ( variablePos >= variableList.length )
						finished = true;
				}
			}
		}


		this.isValid = true;
	}

	/**
	 * Maps generic trap codes 0 to 6 to their names; any other value gives "unknown trap code".
	 */
	protected String getGenericTrapName(int trapNumber) {
		String name;
		switch (trapNumber) {
			case 0:
				name = "coldStart";
				break;
			case 1:
				name = "warmStart";
				break;
			case 2:
				name = "linkDown";
				break;
			case 3:
				name = "linkUp";
				break;
			case 4:
				name = "authenticationFailure";
				break;
			case 5:
				name = "egpNeighbourLoss";
				break;
			case 6:
				name = "enterpriseSpecific";
				break;
			default:
				name = "unknown trap code";
				break;
		}
		return name;
	}

	protected void parseMessagePDU(byte[] data) {
		int pos=0;

		this.messageName = this.getMessageName(this.type);

		// parse request ID
		EncodedElement id = SMIHandler.decodeElement(data, pos);
		// Fields are read in fixed order: request ID, error status, error index, then the binding
		// list, each moving pos by header plus content length.
		this.requestID = SMIHandler.parseInteger(id.data);
		pos+=id.offsetinc+id.length;

		// parse error status
		EncodedElement errorStatus = SMIHandler.decodeElement(data, pos);
		this.errorStatus = (int)SMIHandler.parseInteger(errorStatus.data);
		this.errorStatusName = this.getErrorStatusName(this.errorStatus);
		pos+=errorStatus.offsetinc+errorStatus.length;

		// parse error index
		EncodedElement errorIndex = SMIHandler.decodeElement(data, pos);
		this.errorIndex = (int)SMIHandler.parseInteger(errorIndex.data);
		pos+=errorIndex.offsetinc+errorIndex.length;

		this.variables = new Vector();
		if ( pos < data.length ) {
			// parse variable binding list
			EncodedElement variableList = SMIHandler.decodeElement(data, pos);
			pos+=variableList.offsetinc+variableList.length;

			if ( variableList.identifier == SMIHandler.ASN_SEQUENCE && variableList.length > 0 ) {

				boolean finished=false;
				int variablePos=0;

				while ( finished==false ) {
					EncodedElement varBinding = SMIHandler.decodeElement(variableList.data, variablePos);

					VariableBinding myMib = this.parseMibVariable(varBinding);
					if ( myMib != null )
						this.variables.addElement(myMib);

					variablePos+=varBinding.offsetinc+varBinding.length;
					if ( variablePos >= variableList.length )
						finished = true;
				}
			}
		}


		this.isValid = true;
	}

	protected String getMessageName(int type) {
		String name;

		switch (type) {
			case ASN_SNMP_GETREQUEST:
				name = new String("GetRequest");
				break;
			case ASN_SNMP_GETNEXTREQUEST:
				name = new String("GetNextRequest");
				break;
			case ASN_SNMP_GETRESPONSE:
				name = new String("GetResponse");
				break;
			case ASN_SNMP_SETREQUEST:
				name = new String("SetRequest");
				break;
			default:
				name = "Unknown";
				break;
		}
		return name;
	}

	/**
	 * Maps error status codes 0 to 5 to names; other values give "unknown error status".
	 */
	protected String getErrorStatusName(int errorStatus) {
		String name;

		switch (errorStatus) {
			case 0:
				name = "noError";
				break;
			case 1:
				name = "tooBig";
				break;
			case 2:
				name = "noSuchName";
				break;
			case 3:
				name = "badValue";
				break;
			case 4:
				name = "readOnly";
				break;
			case 5:
				name = "genErr";
				break;
			default:
				name = "unknown error status";
				break;
		}
		return name;
	}

	/**
	 * Returns null unless the element is a SEQUENCE; otherwise its first inner element is taken as
	 * the OID and the second as the value, whose tag is discarded so only its content bytes reach
	 * VariableBinding.
	 */
	VariableBinding parseMibVariable(EncodedElement mib) {
		VariableBinding mibVar = null;

		byte[] data = mib.data;

		int pos=0;

		if (mib.identifier != SMIHandler.ASN_SEQUENCE )
			return null;

		// parse oid
		EncodedElement oid = SMIHandler.decodeElement(data, pos);
		pos+=oid.offsetinc+oid.length;

		// parse variable
		EncodedElement var = SMIHandler.decodeElement(data, pos);
		pos+=var.offsetinc+var.length;

		mibVar = new VariableBinding(oid.data, var.data);

		return mibVar;
	}

}
