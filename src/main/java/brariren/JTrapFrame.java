/*
 * Runs a window that receives SNMP datagrams on UDP ports 161 and 162 and lists them in two
 * tables: traps in one tab, and the four request and response types in the other. Selecting a row
 * renders that message as HTML in the console below it. Each port has its own ListenThread, which
 * copies every received datagram and hands it to parseMessage on the Swing event thread.
 * parseMessage decodes the outer sequence and three inner elements through SMIHandler, builds an
 * SnmpMessage and adds it to the table for its type. Menu actions are small nested classes that
 * call the frame's protected methods, and a stopped listener is replaced through listen() rather
 * than restarted.
 */
package brariren;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * A representation of the application's main window.
 * 
 *
 */
public class JTrapFrame extends JFrame {
	/**
	 * Text of the dialog that AboutAction opens from the Help menu.
	 */
	private static final String about_message =
		"SNMP Message Console v0.2\n\n" +
		"Copyright (C) 2003 Jordan Mills\n\n";
	/**
	 * Both ports feed the same parseMessage, which routes by PDU type and not by port, so a trap
	 * arriving on either port lands in the trap table.
	 */
	private static final int SNMP_MESSAGE_PORT = 161;
	private static final int SNMP_TRAP_PORT = 162;
	/**
	 * Each field holds the latest listener for its port; listen() may hand back a new thread, so
	 * every caller must store what it returns, and end() must be called on the stored one.
	 */
	private ListenThread trapThread, messageThread;

	protected JMenuBar menu_bar;
	protected JMenu program_menu, help_menu;
	protected JTabbedPane notebook;
	protected JSplitPane message_split, trap_split;
	protected JMessageTable message_table;
	protected JTrapTable trap_table;
	protected JEditorPane message_console, trap_console;
	protected JTextField status;
	protected StyleSheet console_style;
	protected StartAction start_listening;
	protected StopAction stop_listening;
	protected ClearAction clear;
	protected PrintAction print;
	protected QuitAction quit;
	protected AboutAction show_about;

	/**
	 * Order matters: buildInterface creates the status field and both tables, which addListeners
	 * and the listeners' status messages rely on, so the threads are created and started only
	 * after the window is built.
	 */
	public JTrapFrame() {
		buildInterface();
		addListeners();
		messageThread = new ListenThread(this, SNMP_MESSAGE_PORT);
		trapThread = new ListenThread(this, SNMP_TRAP_PORT);
		receiveTraps(); //starts listening immediately upon loading application
		receiveMessages();
	}

	private void buildInterface() {
		Container pane = getContentPane();
		pane.setLayout(new BorderLayout(2, 5));

		// createActions runs before buildMenuBar because the menu items are built from these
		// action fields.
		createActions();
		buildMenuBar();

		// The sitem and vitem classes set the right padding of the label cells in the HTML written
		// by showTrapDetails and showMessageDetails; both consoles share this sheet through one
		// HTMLEditorKit.
		console_style = new StyleSheet();
		console_style.addRule("BODY { font-family: sans-serif; }");
		console_style.addRule("H1,H2,H3 { font-weight: bold; }");
		console_style.addRule(
			"H1 { font-size: large; padding: 0.1cm; margin-bottom: 0.4cm; color: #000060; "
				+ "background-color: #e0e8f0; }");
		console_style.addRule(
			"H2 { font-size: large; padding: 0.1cm; margin-bottom: 0.4cm; color: #000060; "
				+ "background-color: #e0e8f0; }");
		console_style.addRule("H3 { margin-bottom: 0.05cm; color: #000060; }");
		console_style.addRule("TD { padding-left: 0.1cm; }");
		console_style.addRule("TD.sitem { padding-right: 0.3cm; }");
		console_style.addRule("TD.vitem { padding-right: 0.3cm; }");

		HTMLEditorKit kit = new HTMLEditorKit();
		kit.setStyleSheet(console_style);

		message_table = new JMessageTable();
		JScrollPane table_pane = new JScrollPane(message_table);
		table_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		table_pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// A zero minimum size lets the split divider move all the way to either edge.
		table_pane.setMinimumSize(new Dimension(0, 0));

		message_console = new JEditorPane();
		message_console.setEditorKit(kit);
		message_console.setEditable(false);
		JScrollPane message_pane = new JScrollPane(message_console);
		message_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		message_pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		message_pane.setMinimumSize(new Dimension(0, 0));

		// The second argument turns on continuous layout, so both panes are redrawn while the
		// divider is dragged.
		message_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, table_pane, message_pane);

		trap_table = new JTrapTable();
		// table_pane and message_pane are reused for the trap tab; the earlier scroll panes stay
		// owned by message_split.
		table_pane = new JScrollPane(trap_table);
		table_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		table_pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		table_pane.setMinimumSize(new Dimension(0, 0));

		trap_console = new JEditorPane();
		trap_console.setEditorKit(kit);
		trap_console.setEditable(false);
		message_pane = new JScrollPane(trap_console);
		message_pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		message_pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		message_pane.setMinimumSize(new Dimension(0, 0));

		trap_split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, table_pane, message_pane);

		// The tabs sit at the bottom, and "Traps" is added first, so it is the tab shown at start.
		notebook = new JTabbedPane(JTabbedPane.BOTTOM);
		notebook.addTab("Traps", trap_split);
		notebook.addTab("Other Messages", message_split);
		pane.add("Center", notebook);

		status = new JTextField();
		status.setEditable(false);
		pane.add("South", status);

		setBounds(0, 26, 636, 450);
		// Divider positions are in pixels from the top, giving each table 100 pixels above its
		// console.
		trap_split.setDividerLocation(100);
		message_split.setDividerLocation(100);
	}

	private void buildMenuBar() {
		menu_bar = new JMenuBar();
		program_menu = new JMenu("Program");
		program_menu.add(start_listening);
		program_menu.add(stop_listening);
		program_menu.addSeparator();
		program_menu.add(print);
		program_menu.add(clear);
		program_menu.addSeparator();
		program_menu.add(quit);

		help_menu = new JMenu("Help");
		help_menu.add(show_about);

		menu_bar.add(program_menu);
		menu_bar.add(help_menu);

		setJMenuBar(menu_bar);
	}

	private void createActions() {
		start_listening = new StartAction(this);
		stop_listening = new StopAction(this);
		print = new PrintAction(this);
		clear = new ClearAction(this);
		quit = new QuitAction(this);
		show_about = new AboutAction(this);
	}

	private void addListeners() {
		// Closing the window goes through quitProgram, so it ends the same way as the Quit menu
		// item.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quitProgram();
			}
		});

		message_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events fired while the selection is still changing are skipped, so
				// the HTML is rebuilt once per selection.
				if (e.getValueIsAdjusting())
					return;
				// getSelectedMessage maps the selected row index straight into the table's message
				// list, which works because rows and messages are appended together in the same
				// order.
				SnmpMessage m = message_table.getSelectedMessage();
				if (m == null)
					return;
				// SNMP PDU tags 0xA0..0xA3
				switch (m.type) {
					// Other types fall through with no change, leaving the console on the last
					// shown message; parseMessage puts only these four types in this table.
					case SnmpMessage.ASN_SNMP_GETREQUEST :
					case SnmpMessage.ASN_SNMP_GETNEXTREQUEST :
					case SnmpMessage.ASN_SNMP_GETRESPONSE :
					case SnmpMessage.ASN_SNMP_SETREQUEST :
						showMessageDetails(m);
						break;
				}
			}
		});

		trap_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting())
					return;
				SnmpMessage m = trap_table.getSelectedMessage();
				if (m == null)
					return;
				// SNMP trap PDU tag 0xA4
				switch (m.type) {
					// Same filtering as the message table, for the single trap PDU type.
					case SnmpMessage.ASN_SNMP_TRAP :
						showTrapDetails(m);
						break;
				}
			}
		});
	}

	/**
	 * Both listeners share the status text, so whichever call runs last decides what it shows.
	 */
	protected void receiveTraps() {
		status.setText("Listening for messages ...");
		trapThread = trapThread.listen();
	}

	/**
	 * After end() this listener is finished for good; the next receiveTraps gets a fresh thread
	 * from listen().
	 */
	protected void rejectTraps() {
		status.setText("Not listening for messages");
		trapThread.end();
	}

	protected void receiveMessages() {
		status.setText("Listening for messages ...");
		messageThread = messageThread.listen();
	}

	protected void rejectMessages() {
		status.setText("Not listening for messages");
		messageThread.end();
	}

/**
 * Parses the byte array of data representing an incoming SNMP message
 * and places the extracted data into a new SnmpMessage object, which
 * is added to the trap table or the message table.
 * Returns false if the message was not understood.
 */
	protected boolean parseMessage(byte[] data, InetAddress orig) {
		// The datagram must start with one outer SEQUENCE, whose data holds the message's parts
		// back to back.
		EncodedElement wrapper = SMIHandler.decodeElement(data, 0);
		if (wrapper.identifier != SMIHandler.ASN_SEQUENCE) { // wrong type of element
			return false;
		}

		Vector elements = new Vector();

		// Each next element begins where the last one ends: at its data length plus offsetinc, the
		// header bytes before the data. For a part with a one-byte tag, a one-byte length and one
		// data byte, length 1 and offsetinc 2 move the offset from 0 to 3.
		int tempOff = 0;
		elements.addElement(SMIHandler.decodeElement(wrapper.data, tempOff));
		tempOff += ((EncodedElement)elements.elementAt(elements.size() - 1)).length
			+ ((EncodedElement)elements.elementAt(elements.size() - 1)).offsetinc;
		elements.addElement(SMIHandler.decodeElement(wrapper.data, tempOff));
		tempOff += ((EncodedElement)elements.elementAt(elements.size() - 1)).length
			+ ((EncodedElement)elements.elementAt(elements.size() - 1)).offsetinc;
		// Exactly three parts are read, and any bytes after the third are ignored; in an SNMP
		// message these are the version, the community and the PDU, passed in that order.
		elements.addElement(SMIHandler.decodeElement(wrapper.data, tempOff));

		SnmpMessage message = new SnmpMessage(
				(EncodedElement)elements.elementAt(0),
				(EncodedElement)elements.elementAt(1),
				(EncodedElement)elements.elementAt(2),
				orig);

		// A false result here or at the final else makes the listener's callback set the status to
		// "Rejected message".
		if (!message.isValid)
			return false;
		// Routing goes by PDU type alone, so a valid message of any other type is rejected without
		// being listed.
		if (message.type == SnmpMessage.ASN_SNMP_TRAP)
			trap_table.addMessage(message);
		else if (message.type == SnmpMessage.ASN_SNMP_GETREQUEST
					|| message.type == SnmpMessage.ASN_SNMP_GETNEXTREQUEST
					|| message.type == SnmpMessage.ASN_SNMP_GETRESPONSE
					|| message.type == SnmpMessage.ASN_SNMP_SETREQUEST)
			message_table.addMessage(message);
		else
			return false;
		return true;
	}

	/**
	 * Escapes HTML special characters in text received from the network.
	 */
	private static String escapeHtml(Object value) {
		// A null passes through unchanged, and string concatenation in the callers then writes the
		// text "null" into the page.
		if (value == null)
			return null;
		String s = value.toString();
		// Only these four characters are replaced, each by its entity, so "a<b&c" becomes
		// "a&lt;b&amp;c"; every other character is copied as it is.
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<' : out.append("&lt;"); break;
				case '>' : out.append("&gt;"); break;
				case '&' : out.append("&amp;"); break;
				case '"' : out.append("&quot;"); break;
				default : out.append(c);
			}
		}
		return out.toString();
	}

	protected void showTrapDetails(SnmpMessage message) {
		// The division treats timeTicks as hundredths of a second, so 12345 ticks shows as 123.45
		// s.
		double timestamp = message.timeTicks / 100.0;
		StringBuffer text = new StringBuffer();
		// The whole page is built as one string and passed to setText, which replaces the
		// console's previous contents.
		text.append("<HTML><BODY>\n");
		text.append(
			"<TABLE width=100% border=0 cellspacing=0 cellpadding=0>");
		text.append("<TR><TD><H1><b>SNMP TRAP</b></H1></TD>\n");
		text.append(
			"    <TD width=1% align=right><H2>"
				+ message.originator.getHostAddress()
				+ "</H2></TD></TR>\n");
		text.append("</TABLE></P>\n");
		text.append(
			"<TABLE border=0 cellspacing=0 cellpadding=0 class=\"summary\">\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Version:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.version
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Community:</i> &nbsp; &nbsp; </TD>\n");
		// Only the community and the variable values pass through escapeHtml; the other fields are
		// written into the markup as they are.
		text.append(
			"    <TD class=\"svalue\">"
				+ escapeHtml(message.community)
				+ "</TD></TR>\n");
		text.append("<TR><TD class=\"sitem\"><i>Agent:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.agentAddress
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Enterprise:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.numericOID
				+ "&nbsp; ("
				+ message.textualOID
				+ ")</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Generic-trap:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.genericTrapName
				+ "&nbsp; ("
				+ message.genericTrapNumber
				+ ")</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Specific-trap:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.specificTrapNumber
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Time-stamp:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ timestamp
				+ " s</TD></TR>\n");
		text.append("</TABLE><P></DIV>\n\n");
		// The variables heading and table appear only when the trap carries at least one binding.
		if (!message.variables.isEmpty()) {
			text.append(
				"<H3><b>Trap-Specific Variables:</b></H3>");
			text.append("<DIV>");
			text.append(
				"<TABLE border=0 cellspacing=0 cellpadding=0 class=\"variables\">\n");
			// One row per binding, in the order the bindings are stored.
			for (int v = 0; v < message.variables.size(); v++) {
				VariableBinding binding =
					(VariableBinding)message.variables.elementAt(v);
				text.append(
					"<TR><TD class=\"vitem\"><i>"
						+ binding.textualOID
						+ ":</i> &nbsp; &nbsp; </TD>\n");
				text.append(
					"    <TD class=\"vvalue\">"
						+ escapeHtml(binding.textValue)
						+ "</TD></TR>\n");
			}
			text.append("</TABLE></DIV>\n\n");
		}
		text.append("</BODY></HTML>");
		trap_console.setText(text.toString());
	}

	/**
	 * Builds the same layout as showTrapDetails, with request fields in place of the trap fields,
	 * and writes it to the message console.
	 */
	protected void showMessageDetails(SnmpMessage message) {
		StringBuffer text = new StringBuffer();
		text.append("<HTML><BODY>\n");
		text.append(
			"<TABLE width=100% border=0 cellspacing=0 cellpadding=0>");
		text.append("<TR><TD><H1><b>SNMP MESSAGE</b></H1></TD>\n");
		text.append(
			"    <TD width=1% align=right><H2>"
				+ message.originator.getHostAddress()
				+ "</H2></TD></TR>\n");
		text.append("</TABLE></P>\n");
		text.append(
			"<TABLE border=0 cellspacing=0 cellpadding=0 class=\"summary\">");
		text.append(
			"<TR><TD class=\"sitem\"><i>Version:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.version
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Community:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ escapeHtml(message.community)
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Message type:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.messageName
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Request ID:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.requestID
				+ "</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Error status:</i> &nbsp; &nbsp; </TD>\n");
		// Shows the name with the number in brackets, like the generic trap row.
		text.append(
			"    <TD class=\"svalue\">"
				+ message.errorStatusName
				+ "&nbsp; ("
				+ message.errorStatus
				+ ")</TD></TR>\n");
		text.append(
			"<TR><TD class=\"sitem\"><i>Error index:</i> &nbsp; &nbsp; </TD>\n");
		text.append(
			"    <TD class=\"svalue\">"
				+ message.errorIndex
				+ "</TD></TR>\n");
		text.append("</TABLE><P></DIV>\n\n");
		if (!message.variables.isEmpty()) {
			text.append(
				"<H3><b>Message-Specific Variables:</b></H3>\n");
			text.append(
				"<DIV><TABLE border=0 cellspacing=0 cellpadding=0 class=\"variables\">\n");
			for (int v = 0; v < message.variables.size(); v++) {
				VariableBinding binding =
					(VariableBinding)message.variables.elementAt(v);
				text.append(
					"<TR><TD class=\"vitem\"><i>"
						+ binding.textualOID
						+ ":</i> &nbsp; &nbsp; </TD>\n");
				text.append(
					"    <TD class=\"vvalue\">"
						+ escapeHtml(binding.textValue)
						+ "</TD></TR>\n");
			}
			text.append("</TABLE></DIV>\n\n");
		}
		text.append("</BODY></HTML>");
		message_console.setText(text.toString());
	}

	/**
	 * The listeners keep running; only the listed messages, the rendered details and the status
	 * text are dropped.
	 */
	protected void clearConsole() {
		trap_table.clearTable();
		trap_console.setText("");
		message_table.clearTable();
		message_console.setText("");
		status.setText("");
	}

	/**
	 * The visible tab decides what is printed, and what is printed is that tab's console as
	 * currently rendered, not the table row; a selected row is only required as a guard.
	 */
	protected void printSelected() {
		JSplitPane selected =
			(JSplitPane)notebook.getSelectedComponent();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		if (selected == trap_split) {
			SnmpMessage m = trap_table.getSelectedMessage();
			if (m != null) {
				// getPrintJob shows the platform print dialog and returns null if the user cancels
				// it, in which case nothing is printed.
				PrintJob pjob = toolkit.getPrintJob(
					this,
					"Print trap details",
					null);
				if (pjob != null) {
					Graphics page = pjob.getGraphics();
					// Shifting the origin by 15 units keeps the console's drawing off the page
					// edge; dispose and then end send the single page.
					page.translate(15, 15);
					trap_console.paint(page);
					page.dispose();
					pjob.end();
				}
			} else {
				JOptionPane.showMessageDialog(
					this,
					"No trap is currently selected.",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
		} else if (selected == message_split) {
			SnmpMessage m = message_table.getSelectedMessage();
			if (m != null) {
				PrintJob pjob = toolkit.getPrintJob(
					this,
					"Print message details",
					null);
				if (pjob != null) {
					Graphics page = pjob.getGraphics();
					page.translate(15, 15);
					message_console.paint(page);
					page.dispose();
					pjob.end();
				}
			} else {
				JOptionPane.showMessageDialog(
					this,
					"No message is currently selected.",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * System.exit ends the program with status 0, which also ends any listener thread still
	 * running.
	 */
	protected void quitProgram() {
		rejectTraps();
		dispose();
		System.exit(0);
	}

	/**
	 * Each action class keeps the frame and forwards its menu item to one protected frame method;
	 * the string passed to super is the menu item text.
	 */
	static class StartAction extends AbstractAction {
	    JTrapFrame app;
		public StartAction(JTrapFrame app) {
			super("Start listening");
			this.app = app;
		}

		/**
		 * A Thread can be started only once, so a listener that has already run is replaced by a
		 * new one on the same port.
		 */
		public void actionPerformed(ActionEvent e) {
			app.receiveTraps();
			app.receiveMessages();
		}
	}

	/**
	 * Stops both listeners; each one closes its socket, which frees its port.
	 */
	static class StopAction extends AbstractAction {
	    JTrapFrame app;
		public StopAction(JTrapFrame app) {
			super("Stop listening");
			this.app = app;
		}

		public void actionPerformed(ActionEvent e) {
			app.rejectTraps();
			app.rejectMessages();
		}
	}

	/**
	 * Clears both tabs through clearConsole.
	 */
	static class ClearAction extends AbstractAction {
	    JTrapFrame app;
		public ClearAction(JTrapFrame app) {
			super("Clear list");
			this.app = app;
		}

		public void actionPerformed(ActionEvent e) {
			app.clearConsole();
		}
	}

	/**
	 * Prints the current tab's details through printSelected.
	 */
	static class PrintAction extends AbstractAction {
	    JTrapFrame app;
		public PrintAction(JTrapFrame app) {
			super("Print selected...");
			this.app = app;
		}

		public void actionPerformed(ActionEvent e) {
			app.printSelected();
		}
	}

	static class QuitAction extends AbstractAction {
	    JTrapFrame app;
		public QuitAction(JTrapFrame app) {
			super("Quit");
			this.app = app;
		}
		public void actionPerformed(ActionEvent e) {
			app.quitProgram();
		}
	}

	/**
	 * The null second argument gives the menu item no icon.
	 */
	static class AboutAction extends AbstractAction {
	    JTrapFrame app;
		public AboutAction(JTrapFrame app) {
			super("Product information", null);
			this.app = app;
		}
		public void actionPerformed(ActionEvent e) {
			JOptionPane.showMessageDialog(
				app,
				about_message,
				"Product Information",
				JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * One thread listens on one port; listening and socket are volatile because end() runs on the
	 * event thread while run() reads them on this thread.
	 */
	static class ListenThread extends Thread {
		private volatile boolean listening;
		private int port;
	    private final JTrapFrame frame;
		private volatile DatagramSocket socket;

		ListenThread(JTrapFrame frame, int port) {
			this.frame = frame;
			this.port = port;
			this.listening = false;
		}

		public synchronized void run() {
			// A failed bind is reported in the status field and run returns, so the thread dies
			// and a later listen() replaces it.
			boolean errorTrapping = false;
			try {
				socket = new DatagramSocket(port);
			} catch (SocketException ex) {
				frame.status.setText(
					"Socket Exception" + ex.getMessage());
				errorTrapping = true;
			}
			if (!errorTrapping) {
				// One buffer and one packet serve every receive; receive cuts a datagram longer
				// than 484 bytes to the buffer size.
				byte[] buffer = new byte[484];
				DatagramPacket packet =
					new DatagramPacket(buffer, buffer.length);
				// The flag is checked once per datagram; end() both clears it and closes the
				// socket, so a blocked receive fails and the loop exits.
				while (listening) {
					try {
						socket.receive(packet);
						final InetAddress orig = packet.getAddress();
						// getData returns the whole buffer, not just the received length, so
						// parsing relies on the encoded lengths. The next receive overwrites the
						// buffer, so the event thread parses a copy.
						final byte[] data = packet.getData().clone();
						// Parsing updates the tables and the status, so it runs on the Swing
						// event thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								boolean messageComprehended = frame.parseMessage(data, orig);
								if (!messageComprehended)
									frame.status.setText("Rejected message");
							}
						});
					} catch (IOException ex) {
						// end() closes the socket on purpose; that leaves the status as it is
						if (listening)
							frame.status.setText("I/O Exception:" + ex.getMessage());
					}
				}
				// end() may already have closed the socket; closing a DatagramSocket twice has no
				// further effect.
				socket.close();
			}
		}
		
		/**
		 * interrupt() does not unblock DatagramSocket.receive, so the socket is closed as well:
		 * the receive fails at once, the loop ends and the port is released.
		 */
		public void end() {
			// The flag is cleared before the close, so the IOException that the close causes in
			// receive finds listening false and is not reported.
			this.listening = false;
			this.interrupt();
			// socket is still null when end() runs before run() binds; the loop then sees
			// listening false at once, and run() closes the new socket itself.
			if (socket != null)
				socket.close();
		}

		/**
		 * Starts this listener, or a new one on the same port where this one has run. A listener
		 * that is listening goes on.
		 */
		ListenThread listen() {
			// There are three cases. A thread never started is flagged and started. A thread that
			// is alive and listening is returned as it is. A thread that has been ended, or has
			// died from a bind failure, is replaced by a new ListenThread on the same port, which
			// is then started the same way. After Stop, for example, Start gets a fresh thread
			// because the old one has listening false.
			if (getState() == Thread.State.NEW) {
				// set before the thread runs, so that an end() before the bind is not lost
				listening = true;
				start();
			}
			else if (!listening || !isAlive())
				return new ListenThread(frame, port).listen();
			return this;
		}
	}
}
