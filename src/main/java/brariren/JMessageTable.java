package brariren;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/** This class overrides the default JTable in order to present a 
  * list of messages.
  */

public class JMessageTable extends JTable {
/** Table cell data.
  */
    protected MessageTableModel model; 
/** List of received and parsed messages.
  */
    protected Vector messages = new Vector(); 

    public JMessageTable() {
	Vector column_heads = new Vector(4);
	column_heads.addElement("Community");
	column_heads.addElement("Originator Address");
	column_heads.addElement("Message Type");
	column_heads.addElement("Request ID");
	Vector data = new Vector();
	model = new MessageTableModel(data, column_heads);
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
	values.addElement(message.originator.getHostAddress());
	values.addElement(message.messageName);
	values.addElement(message.requestID + "");
	model.addRow(values);
	// Rows and messages are appended in the same order, so a view row index doubles as an index
	// into messages as long as the table is never sorted or filtered.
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
	// A selection index of -1 means no row is selected, and it maps to null.
	return (selected < 0 ? null : (SnmpMessage)messages.elementAt(selected));
    }

/** Removes all received and parsed messages from the table.
  * Also clears the table cell data.
  */
    public void clearTable() {
	// Both backing lists are replaced together, so row indexes and message indexes keep matching.
	this.messages = new Vector();
	this.model.data = new Vector();
	this.model.fireTableDataChanged();
    }

}
