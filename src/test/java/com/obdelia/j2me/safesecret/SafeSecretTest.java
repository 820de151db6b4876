/*
 * Tests the SafeSecret MIDlet by starting it in MicroEmulator's Headless host with an in-memory
 * record store, then driving it screen by screen. Screens are found by title: await polls the
 * display, press fires a command through the screen's own listener, and fill sets its text fields
 * in order. Each test first sets a master password on the Welcome screen. restart exits and starts
 * the MIDlet again in the same emulator, so later logins see the records kept from the first run.
 * The tests cover input checks, entry order, editing, deletion, changing the master password, and
 * stored bytes that must not contain the typed title or password.
 */
package com.obdelia.j2me.safesecret;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Drives SafeSecret through its own screens, started as MicroEmulator's Headless host starts it. */
public class SafeSecretTest {
	/**
	 * Replaced by restart, so helpers always read the MIDlet that is running now.
	 */
	private SafeSecret midlet;

	@Before
	public void start() {
		// The cast on the next line only works if the MIDlet class comes from the same class
		// loader as this test.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				SafeSecret.class.getName() });
		midlet = (SafeSecret) MIDletBridge.getCurrentMIDlet();
	}

	/** Exits, then starts the MIDlet again in the same emulator, as its launcher does. */
	private void restart() {
		// Exit is pressed on the list screen, so restart needs a logged-in MIDlet.
		await("Your Passwords");
		press("Exit");
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (SafeSecret) MIDletBridge.getCurrentMIDlet();
	}

	private Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Display.setCurrent takes effect on the emulator's event thread. */
	private Displayable await(String title) {
		// 500 tries of 10 ms each give a screen about five seconds to appear.
		for (int i = 0; i < 500; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle()))
				return d;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// fail throws, so the return below only satisfies the compiler.
		fail("screen \"" + title + "\" not shown, current: " + current().getTitle());
		return null;
	}

	private static Object call(Displayable d, String name) {
		try {
			// getDeclaredMethod finds a method declared in Displayable itself whatever its access,
			// and setAccessible lets a non-public one be invoked; checked reflection errors are
			// rethrown unchecked.
			Method m = Displayable.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the shown screen's command of that label through the screen's listener. */
	private void press(String label) {
		Displayable d = current();
		Vector commands = (Vector) call(d, "getCommands");
		// The first command whose label matches exactly is used.
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	private void fill(String title, String... values) {
		Form form = (Form) await(title);
		int v = 0;
		// Values go to text fields in form order and other items are skipped; too few values
		// throws an index error, and the assertion below catches too many.
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField)
				((TextField) form.get(i)).setString(values[v++]);
		}
		assertEquals(values.length, v);
	}

	private void alertSays(String text, String back) {
		// Every validation alert is titled Error, and OK leads back to the given screen.
		assertEquals(text, ((Alert) await("Error")).getString());
		press("OK");
		await(back);
	}

	private void setMaster(String password) {
		// On first start Welcome has two text fields, so fill's count check also proves which
		// Welcome form is shown.
		fill("Welcome", password, password);
		press("OK");
		await("Your Passwords");
	}

	private void login(String password) {
		// No await here, because a refused password shows an alert rather than the list.
		fill("Welcome", password);
		press("OK");
	}

	private void add(String title, String info, String password) throws InterruptedException {
		// entries are ordered by their time of adding, in milliseconds
		Thread.sleep(2);
		await("Your Passwords");
		press("Add Password");
		fill("Enter Info", title, info, password);
		press("OK");
		await("Your Passwords");
	}

	private String[] titles() {
		List list = (List) await("Your Passwords");
		String[] titles = new String[list.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = list.getString(i);
		return titles;
	}

	private void select(int index) {
		List list = (List) await("Your Passwords");
		// The selected index is the entry that the Edit, Delete and select actions work on.
		list.setSelectedIndex(index, true);
	}

	private String[] view(int index) {
		select(index);
		// Opens the entry as an implicit List selection would, by calling the MIDlet's own
		// commandAction.
		midlet.commandAction(List.SELECT_COMMAND, current());
		Form form = (Form) await("Password Info");
		// Labels and texts alternate, so for {"Title:","Bank","Info:","card
		// 1234","Password:","pin42"} index 5 is the password.
		String[] shown = new String[form.size() * 2];
		for (int i = 0; i < form.size(); i++) {
			shown[2 * i] = ((StringItem) form.get(i)).getLabel();
			shown[2 * i + 1] = ((StringItem) form.get(i)).getText();
		}
		// Returns to the list so the caller can go on from there.
		press("Back");
		return shown;
	}

	@Test
	public void firstStartSetsMasterPasswordAndOpensList() {
		setMaster("abc");
		assertEquals(0, titles().length);
	}

	@Test
	public void laterStartAsksForPasswordAndRefusesWrongOne() throws Exception {
		setMaster("abc");
		add("Bank", "card", "pin42");
		restart();
		// Each alert leads back to Welcome, so the next login can fill it again.
		login("");
		alertSays("Your must fill the password", "Welcome");
		login("abd");
		alertSays("Wrong password", "Welcome");
		login("abc");
		assertArrayEquals(new String[] { "Bank" }, titles());
	}

	@Test
	public void listShowsTitlesInOrderAdded() throws Exception {
		setMaster("abc");
		add("Mail", "me", "x");
		add("Bank", "card", "pin42");
		add("Car", "", "1");
		// Order of adding, not alphabetical order.
		assertArrayEquals(new String[] { "Mail", "Bank", "Car" }, titles());
	}

	@Test
	public void addEntry() throws Exception {
		setMaster("abc");
		add("Bank", "card", "pin42");
		assertArrayEquals(new String[] { "Bank" }, titles());
	}

	@Test
	public void viewShowsTitleInfoAndPassword() throws Exception {
		setMaster("abc");
		add("Bank", "card 1234", "pin42");
		assertArrayEquals(new String[] { "Title:", "Bank", "Info:", "card 1234",
				"Password:", "pin42" }, view(0));
		// the host pauses the MIDlet when its window is iconified and starts it again when restored
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// The password is still readable after a pause and restart of the MIDlet.
		assertEquals("pin42", view(0)[5]);
	}

	@Test
	public void editKeepsPlaceAndShowsNewValues() throws Exception {
		setMaster("abc");
		add("Bank", "card", "pin42");
		add("Mail", "me", "x");
		select(0);
		press("Edit Entry");
		Form form = (Form) await("Edit Info");
		// Item 3 holds the stored password before it is edited.
		assertEquals("pin42", ((TextField) form.get(3)).getString());
		fill("Edit Info", "Bank A", "card 9", "pin99");
		press("OK");
		// The edited entry keeps its first place.
		assertArrayEquals(new String[] { "Bank A", "Mail" }, titles());
		assertEquals("pin99", view(0)[5]);
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		setMaster("abc");
		add("Bank", "card", "pin42");
		add("Mail", "me", "x");
		select(1);
		press("Del Password");
		await("Confirm");
		// No leaves both entries, and the selection stays on the second one for the next Delete.
		press("No");
		assertArrayEquals(new String[] { "Bank", "Mail" }, titles());
		press("Del Password");
		await("Confirm");
		press("Yes");
		assertArrayEquals(new String[] { "Bank" }, titles());
	}

	@Test
	public void changeMasterKeepsEntriesReadable() throws Exception {
		setMaster("abc");
		add("Bank", "card", "pin42");
		press("Change Master");
		fill("Enter New Password", "newpw", "newpw");
		press("OK");
		// view awaits the list, which also proves OK returned there.
		assertEquals("pin42", view(0)[5]);
		restart();
		login("abc");
		// The old master is refused after restart, so the new one was stored.
		alertSays("Wrong password", "Welcome");
		login("newpw");
		assertEquals("pin42", view(0)[5]);
	}

	@Test
	public void aboutAndBack() {
		setMaster("abc");
		press("About");
		await("About");
		press("Back");
		await("Your Passwords");
	}

	@Test
	public void exitEndsMidlet() {
		setMaster("abc");
		press("Exit");
		// After Exit the bridge no longer reports this MIDlet as current.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void masterPasswordMustBeFilledTwiceAlike() {
		// Both fields empty gives one alert and unlike values another; a valid setup still works
		// afterwards.
		fill("Welcome", "", "");
		press("OK");
		alertSays("Your must fill both of the password", "Welcome");
		fill("Welcome", "abc", "abd");
		press("OK");
		alertSays("Your passwords did not match", "Welcome");
		setMaster("abc");
	}

	@Test
	public void emptyTitleIsRefusedOnAddAndEdit() throws Exception {
		setMaster("abc");
		press("Add Password");
		// A title of one space is refused like an empty one, and Back then leaves the list empty.
		fill("Enter Info", " ", "card", "pin42");
		press("OK");
		alertSays("Your must fill the title", "Enter Info");
		press("Back");
		assertEquals(0, titles().length);
		add("Bank", "card", "pin42");
		select(0);
		press("Edit Entry");
		// A refused edit leaves the stored entry unchanged, as the last check shows.
		fill("Edit Info", "", "card", "pin99");
		press("OK");
		alertSays("Your must fill the title", "Edit Info");
		press("Back");
		assertArrayEquals(new String[] { "Bank" }, titles());
		assertEquals("pin42", view(0)[5]);
	}

	@Test
	public void storedEntriesHoldNoClearText() throws Exception {
		setMaster("abc");
		add("MyBankTitle", "card", "SecretPin42");
		// false means the store is not created, so opening fails if adding wrote nothing.
		RecordStore store = RecordStore.openRecordStore("SuperSecret", false);
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		assertEquals(1, records.numRecords());
		// ISO-8859-1 maps each byte to one char, so the string length equals the record's byte
		// count.
		String stored = new String(records.nextRecord(), "ISO-8859-1");
		assertFalse(stored.contains("MyBankTitle"));
		assertFalse(stored.contains("SecretPin42"));
		assertTrue(stored.length() > 41);
	}
}
