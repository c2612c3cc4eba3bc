package brariren;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/** This class overrides the default JTable in order to present a list of 
  * SNMP messages that are trap messages
  */

public class JTrapTable extends JTable {
    /** Table cell data.
    */
    protected TrapTableModel model; 
    /** List of received and parsed messages.
    */
    protected Vector messages = new Vector(); 
    
    /**
     * Column order here must match the order of the values in addMessage: community, agent
     * address, enterprise, trap type.
     */
    public JTrapTable() {
	Vector column_heads = new Vector(4);
	column_heads.addElement("Community");
	column_heads.addElement("Agent Address");
	column_heads.addElement("Enterprise");
	column_heads.addElement("Trap Type");
	Vector data = new Vector();
	model = new TrapTableModel(data, column_heads);
	this.setModel(model);
	this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	this.setShowHorizontalLines(false);
	this.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
    }
    
    /** Adds a received and parsed message to the table.
    * @param message - the received and parsed message.
    */
    public void addMessage(SnmpMessage message) {
	Vector values = new Vector(4);
	values.addElement(message.community);
	values.addElement(message.agentAddress);
	values.addElement(message.textualOID);
	values.addElement(message.genericTrapName);
	model.addRow(values);
	// messages grows in step with the model rows, so the selected row index picks the matching
	// SnmpMessage.
	model.fireTableDataChanged();
	messages.addElement(message);
    }
    
    /** Returns the selected message in the table.
    * @return The selected message in the table, or <i>null</i> 
    * if no message is selected.
    */
    public SnmpMessage getSelectedMessage() {
	if (messages.size() == 0)
	    return null;
	int selected = this.getSelectedRow();
	// A selection index below zero means nothing is selected, and null is returned.
	return (selected < 0 ? null : (SnmpMessage)messages.elementAt(selected));
    }
    
    /** Removes all received and parsed messages from the table.
    * Also clears the table cell data.
    */
    public void clearTable() {
	// Both lists are reset together so that row positions stay aligned with stored messages.
	this.messages = new Vector();
	this.model.data = new Vector();
	this.model.fireTableDataChanged();
    }
    
}
