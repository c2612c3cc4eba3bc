/*
 * Drives the running console end to end. Each test gets the shared frame from SnmpConsole.frame()
 * and sends hand-built SNMPv1 datagrams to the trap or message port over loopback. It then waits
 * until a table's message list grows and checks the four visible columns and the folded text the
 * details pane shows once a row is selected on the event thread. Other tests click menu items and
 * check the dialogs, status line and row counts that result, including stopping and restarting the
 * listeners. All tests share one frame and its ports, and frame() calls clearConsole() on it
 * before handing it out.
 */
package brariren;

import static brariren.SnmpConsole.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The console's jobs, through datagrams sent to its ports, its tables, details and menus. */
public class JTrapFrameTest {

	/**
	 * Returns the first four cells of one row as a list so that a whole row can be compared with a
	 * single assertEquals.
	 */
	private static Object row(javax.swing.JTable table, int row) {
		return Arrays.asList(table.getValueAt(row, 0), table.getValueAt(row, 1), table.getValueAt(row, 2),
				table.getValueAt(row, 3));
	}

	@Test
	public void trapShowsInTrapsTableAndItsDetails() throws Exception {
		JTrapFrame frame = frame();
		boolean[] addedOnEdt = new boolean[1];
		// The listener keeps only the thread of the latest model event, so the assertion below
		// checks the event of the last insertion.
		frame.trap_table.model.addTableModelListener(e -> addedOnEdt[0] = SwingUtilities.isEventDispatchThread());
		// The string value mixes angle brackets, an ampersand and quotes to check that they reach
		// the details text literally; 12345 time ticks are expected to show as 123.45 s.
		sendUntil(TRAP_PORT, trap("public", 12345, binding("1.3.6.1.2.1.2.2.1.1.130", string("up <&> \"x\""))),
				() -> frame.trap_table.messages.size() == 1);
		assertEquals(Arrays.asList("public", "127.0.0.2", "enterprises.8072.2.3", "enterpriseSpecific"),
				row(frame.trap_table, 0));
		assertTrue("rows are added on the event thread", addedOnEdt[0]);

		// Selecting the row is what fills the trap details pane; the selection finishes on the
		// event thread before the text is read.
		onEdt(() -> { frame.trap_table.setRowSelectionInterval(0, 0); return null; });
		String details = text(frame.trap_console);
		assertTrue(details, details.contains("SNMP TRAP 127.0.0.1 Version: 1 Community: public Agent: 127.0.0.2"
				+ " Enterprise: 1.3.6.1.4.1.8072.2.3 (enterprises.8072.2.3) Generic-trap: enterpriseSpecific (6)"
				+ " Specific-trap: 17 Time-stamp: 123.45 s Trap-Specific Variables:"
				+ " mgmt.1.2.2.1.1.130: \"up <&> \"x\"\""));
	}

	@Test
	public void requestsAndResponsesShowInOtherMessagesAndTheirDetails() throws Exception {
		JTrapFrame frame = frame();
		byte[] bindings = binding("1.3.6.1.2.1.1.1.0", tlv(SMIHandler.ASN_NULL));
		int[] types = {0xA0, 0xA1, 0xA2, 0xA3};
		for (int i = 0; i < types.length; i++) {
			// A fresh local is needed because the lambda may only capture effectively final
			// variables; after the send at index i, the table must hold i + 1 rows.
			int rows = i + 1;
			// Tags 0xA0 to 0xA3 are expected to show as GetRequest, GetNextRequest, GetResponse
			// and SetRequest, with request IDs 4242 to 4245 and error status 2.
			sendUntil(MESSAGE_PORT, message(types[i], "a<b>&\"c", 4242 + i, 2, bindings),
					() -> frame.message_table.messages.size() == rows);
		}
		assertEquals(Arrays.asList("a<b>&\"c", "127.0.0.1", "GetRequest", "4242"), row(frame.message_table, 0));
		assertEquals("GetNextRequest", frame.message_table.getValueAt(1, 2));
		assertEquals("GetResponse", frame.message_table.getValueAt(2, 2));
		assertEquals("SetRequest", frame.message_table.getValueAt(3, 2));
		// An empty bindings sequence must still be accepted and must yield a message with no
		// variables.
		sendUntil(MESSAGE_PORT, message(SnmpMessage.ASN_SNMP_GETREQUEST, "public", 1, 0, new byte[0]),
				() -> frame.message_table.messages.size() == 5);
		assertTrue(((SnmpMessage) frame.message_table.messages.elementAt(4)).variables.isEmpty());

		onEdt(() -> { frame.message_table.setRowSelectionInterval(3, 3); return null; });
		String details = text(frame.message_console);
		// Row 3 is the SetRequest sent with ID 4242 + 3; message() sets the error index to 1
		// because the status is nonzero, and the NULL value shows as an empty string.
		assertTrue(details, details.contains("SNMP MESSAGE 127.0.0.1 Version: 1 Community: a<b>&\"c"
				+ " Message type: SetRequest Request ID: 4245 Error status: noSuchName (2) Error index: 1"
				+ " Message-Specific Variables: mgmt.1.1.1.0: \"\""));
	}

	@Test
	public void datagramsItCannotUnderstandAreRejected() throws Exception {
		JTrapFrame frame = frame();
		// A bare INTEGER is not a message; the status text is the only visible sign that it was
		// rejected.
		sendUntil(MESSAGE_PORT, integer(SMIHandler.ASN_INTEGER, 5), () -> "Rejected message".equals(frame.status.getText()));

		// Clearing the status first keeps the next wait from being satisfied by the first
		// rejection.
		onEdt(() -> { frame.status.setText(""); return null; });
		// Has the same layout as a version-1 message but carries PDU tag 0xA7 with no trap fields,
		// and it is sent to the trap port.
		byte[] v2cTrap = tlv(SMIHandler.ASN_SEQUENCE, integer(SMIHandler.ASN_INTEGER, 1), string("public"),
				tlv(0xA7, integer(SMIHandler.ASN_INTEGER, 1), integer(SMIHandler.ASN_INTEGER, 0),
						integer(SMIHandler.ASN_INTEGER, 0), tlv(SMIHandler.ASN_SEQUENCE)));
		sendUntil(TRAP_PORT, v2cTrap, () -> "Rejected message".equals(frame.status.getText()));
		// The sum is zero only if neither rejected datagram added a row to either table.
		assertEquals(0, frame.trap_table.getRowCount() + frame.message_table.getRowCount());
	}

	@Test
	public void clearListEmptiesBothTablesAndConsoles() throws Exception {
		JTrapFrame frame = frame();
		sendUntil(TRAP_PORT, trap("public", 1, new byte[0]), () -> frame.trap_table.messages.size() == 1);
		sendUntil(MESSAGE_PORT, getRequest(), () -> frame.message_table.messages.size() == 1);
		onEdt(() -> {
			frame.trap_table.setRowSelectionInterval(0, 0);
			frame.message_table.setRowSelectionInterval(0, 0);
			return null;
		});
		assertFalse(text(frame.trap_console).isEmpty() || text(frame.message_console).isEmpty());

		// click() posts the item with invokeLater, so the emptying has to be awaited rather than
		// assumed.
		click(frame.program_menu, "Clear list");
		assertTrue(waitFor(() -> frame.trap_table.getRowCount() + frame.message_table.getRowCount() == 0, 5000));
		assertEquals("", text(frame.trap_console) + text(frame.message_console));
		assertEquals(null, frame.trap_table.getSelectedMessage());
	}

	@Test
	public void printWithNothingSelectedAndProductInformationShowTheirDialogs() throws Exception {
		JTrapFrame frame = frame();
		// With no row selected, printing is expected to show an error dialog instead of printing.
		click(frame.program_menu, "Print selected...");
		assertEquals("No trap is currently selected.", closeDialog("Error"));

		click(frame.help_menu, "Product information");
		assertTrue(closeDialog("Product Information").toString().startsWith("SNMP Message Console v0.2"));
	}

	@Test
	public void stopListeningReleasesThePortsAndStartListensAgain() throws Exception {
		JTrapFrame frame = frame();
		byte[] trap = trap("public", 1, new byte[0]);
		byte[] message = getRequest();

		click(frame.program_menu, "Stop listening");
		// onEdt runs after the click that was queued before it, so the status already reflects the
		// stop.
		assertEquals("Not listening for messages", onEdt(frame.status::getText));
		// the port is freed once the receive blocked on the closed socket returns
		assertTrue("ports freed", waitFor(() -> canBind(TRAP_PORT) && canBind(MESSAGE_PORT), 5000));
		send(TRAP_PORT, trap);
		send(MESSAGE_PORT, message);
		// Gives any listener that were still running time to take the datagrams before the counts
		// are checked.
		Thread.sleep(500);
		assertEquals(0, frame.trap_table.getRowCount() + frame.message_table.getRowCount());
		assertEquals("Not listening for messages", frame.status.getText());

		click(frame.program_menu, "Start listening");
		// Clicking twice checks that a repeated start still leaves the console receiving on both
		// ports.
		click(frame.program_menu, "Start listening");
		// sendUntil resends because the restarted listeners bind asynchronously.
		sendUntil(TRAP_PORT, trap, () -> frame.trap_table.messages.size() > 0);
		sendUntil(MESSAGE_PORT, message, () -> frame.message_table.messages.size() > 0);
		assertEquals("Listening for messages ...", frame.status.getText());
	}

	/**
	 * Binding succeeds only when no socket holds the port; try-with-resources releases it at once,
	 * so the check itself doesn't keep the console from binding.
	 */
	private static boolean canBind(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		} catch (SocketException e) {
			return false;
		}
	}
}
