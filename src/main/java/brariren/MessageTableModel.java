/*
 * Presents a vector of row vectors as a Swing table model: row i is the i-th vector in data,
 * indexed by column, while headers gives the column count and names. A null data vector reads as
 * zero rows and null cells.
 */
package brariren;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class MessageTableModel extends AbstractTableModel {
	Vector data;
	Vector headers;

	public MessageTableModel(Vector data, Vector headers) {
		this.data = data;
		this.headers = headers;		
	}
	public int getRowCount() {
		if ( data == null )
			return 0;
		return data.size();
	}
	public int getColumnCount() {
		return headers.size();
	}
	public Object getValueAt(int row, int column) {
		if ( data != null && row < data.size() ) {
			Vector tmpData = (Vector) data.elementAt(row);
			return tmpData.elementAt(column);
		}
		return null;
	}
	public String getColumnName(int column) {
		return (String) headers.elementAt(column);
	}
	public void addRow(Vector rowData) {
		data.addElement(rowData);
	}
}
