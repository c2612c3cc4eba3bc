/*
 * Shared fixture for the console tests. frame() starts the program once per JVM, finds its
 * JTrapFrame and waits until both listeners have taken a datagram, then resets the console for
 * each caller. onEdt, click and closeDialog move work to the Swing event thread and back, while
 * send, sendUntil and waitFor deliver UDP datagrams to ports 161 and 162 on loopback and poll for
 * their effect. The remaining helpers build BER encodings bottom up: tlv wraps concatenated parts,
 * and integer, string, oid, binding, trap and message compose it into whole SNMPv1 datagrams.
 */
package brariren;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: the one console of this JVM, started as the program starts it, SNMPv1 datagrams
 * built byte by byte and sent over loopback, and the menu and dialogs as a user reaches them.
 */
class SnmpConsole {
	static final int MESSAGE_PORT = 161, TRAP_PORT = 162;
	/**
	 * Set once under frame()'s lock and shared by every test class in the JVM.
	 */
	private static JTrapFrame frame;

	static synchronized JTrapFrame frame() throws Exception {
		if (frame == null) {
			BrariRen.main(new String[0]);
			// The program's frame is found among all AWT frames of the JVM; if several JTrapFrames
			// existed, the last one listed would be kept.
			for (Frame f : Frame.getFrames())
				if (f instanceof JTrapFrame)
					frame = (JTrapFrame) f;
			// the listeners bind while the first datagrams may already be on their way
			sendUntil(TRAP_PORT, trap("public", 0, new byte[0]), () -> frame.trap_table.messages.size() > 0);
			sendUntil(MESSAGE_PORT, getRequest(), () -> frame.message_table.messages.size() > 0);
		}
		// Runs on every call, so each test starts on the first tab with whatever clearConsole()
		// leaves.
		onEdt(() -> { frame.clearConsole(); frame.notebook.setSelectedIndex(0); return null; });
		return frame;
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		// Single-element arrays carry the result and any exception out of the lambda, which cannot
		// assign captured locals.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		// invokeAndWait blocks until the task has run, so callers must not already be on the event
		// thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		// A checked exception from the task is rethrown in the test thread rather than being lost
		// on the event thread.
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	static void send(int port, byte[] datagram) throws Exception {
		// An unbound socket gets an ephemeral local port and is closed right after its single
		// send.
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	/** Sends, and sends again each second while nothing listened yet, until the condition holds. */
	static void sendUntil(int port, byte[] datagram, BooleanSupplier condition) throws Exception {
		// At most ten sends are made, each followed by up to a second of polling, so a silent
		// console fails after about ten seconds; a condition that already holds sends nothing.
		for (int sent = 0; sent < 10 && !condition.getAsBoolean(); sent++) {
			send(port, datagram);
			waitFor(condition, 1000);
		}
		assertTrue("the console did not take the datagram", condition.getAsBoolean());
	}

	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// The condition is checked once more after the deadline, so it counts even if it became
		// true during the last sleep.
		return condition.getAsBoolean();
	}

	/** The console's text as a reader sees it, white space folded. */
	static String text(JEditorPane console) throws Exception {
		// Non-breaking spaces become ordinary spaces and every whitespace run becomes one space,
		// so assertions match regardless of line breaks in the document.
		return onEdt(() -> console.getDocument().getText(0, console.getDocument().getLength()))
				.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}

	static void click(JMenu menu, String item) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
				// doClick is queued with invokeLater rather than awaited, so a modal dialog opened
				// by the item cannot block the test thread.
				SwingUtilities.invokeLater(((JMenuItem) c)::doClick);
				return;
			}
		// Only the menu's direct items are searched; if no item has this text, the test fails.
		throw new AssertionError("no menu item " + item);
	}

	/** Waits for the dialog with this title, closes it and returns its message. */
	static Object closeDialog(String title) throws Exception {
		JDialog[] dialog = new JDialog[1];
		// Polls all windows for up to five seconds for a showing dialog with exactly this title.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					dialog[0] = (JDialog) w;
			return dialog[0] != null;
		}, 5000);
		assertTrue("no dialog " + title, dialog[0] != null);
		return onEdt(() -> {
			// Casts the dialog's first content component to JOptionPane and reads the message
			// before dispose closes the dialog.
			Object message = ((JOptionPane) dialog[0].getContentPane().getComponent(0)).getMessage();
			dialog[0].dispose();
			return message;
		});
	}

	// BER encoding of the parts of an SNMPv1 message

	static byte[] tlv(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts)
			content.writeBytes(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = content.size();
		// Contents of up to 127 bytes take a single length byte; longer ones take 0x82 followed by
		// two length bytes, so 300 gives 0x82 0x01 0x2C.
		if (length > 127) {
			out.write(0x82);
			out.write(length >> 8);
		}
		out.write(length & 0xFF);
		out.writeBytes(content.toByteArray());
		return out.toByteArray();
	}

	static byte[] integer(int tag, long value) {
		// toByteArray gives the shortest big-endian two's complement form: 4242 gives 0x10 0x92,
		// and 128 gives 0x00 0x80 so that it stays positive.
		return tlv(tag, BigInteger.valueOf(value).toByteArray());
	}

	static byte[] string(String value) {
		// getBytes uses the platform default charset; the tests pass only ASCII text.
		return tlv(SMIHandler.ASN_POCTETSTRING, value.getBytes());
	}

	static byte[] oid(String dotted) {
		String[] ids = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 1; i < ids.length; i++) {
			// The first two arcs share one subidentifier, 40·first + second, so 1.3 becomes 43
			// (0x2B).
			long id = Long.parseLong(ids[i]) + (i == 1 ? 40 * Long.parseLong(ids[0]) : 0);
			// Each arc is written in base 128 with the high groups first, each carrying the
			// continuation bit 0x80, and groups above the highest nonzero one are skipped; for
			// example, 8072 gives 0xBF 0x08.
			for (int shift = 28; shift > 0; shift -= 7)
				if (id >> shift != 0)
					out.write((int) (id >> shift) & 0x7F | 0x80);
			out.write((int) id & 0x7F);
		}
		return tlv(SMIHandler.ASN_OBJECTIDENTIFIER, out.toByteArray());
	}

	static byte[] binding(String oid, byte[] value) {
		return tlv(SMIHandler.ASN_SEQUENCE, oid(oid), value);
	}

	static byte[] trap(String community, long timeTicks, byte[] bindings) {
		return tlv(SMIHandler.ASN_SEQUENCE, integer(SMIHandler.ASN_INTEGER, 0), string(community),
				tlv(SnmpMessage.ASN_SNMP_TRAP, oid("1.3.6.1.4.1.8072.2.3"),
						tlv(SMIHandler.ASN_SMI_IPADDRESS, new byte[] {127, 0, 0, 2}),
						integer(SMIHandler.ASN_INTEGER, 6), integer(SMIHandler.ASN_INTEGER, 17),
						integer(SMIHandler.ASN_SMI_TIMETICKS, timeTicks), tlv(SMIHandler.ASN_SEQUENCE, bindings)));
	}

	/** A GetRequest for sysDescr.0, as snmpget sends it. */
	static byte[] getRequest() {
		return message(SnmpMessage.ASN_SNMP_GETREQUEST, "public", 7, 0, binding("1.3.6.1.2.1.1.1.0", tlv(SMIHandler.ASN_NULL)));
	}

	static byte[] message(int type, String community, long requestID, int errorStatus, byte[] bindings) {
		// The error index is 1 whenever the error status is nonzero and 0 otherwise.
		return tlv(SMIHandler.ASN_SEQUENCE, integer(SMIHandler.ASN_INTEGER, 0), string(community),
				tlv(type, integer(SMIHandler.ASN_INTEGER, requestID), integer(SMIHandler.ASN_INTEGER, errorStatus),
						integer(SMIHandler.ASN_INTEGER, errorStatus == 0 ? 0 : 1), tlv(SMIHandler.ASN_SEQUENCE, bindings)));
	}
}
