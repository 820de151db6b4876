/*
 * Runs a password-keeping MIDlet. startApp builds every screen once, opens the store, and shows
 * either the first-run form for setting a master password or the login form, depending on whether
 * a master record exists. commandAction routes each command, by the screen it came from, to a
 * handler that validates input, calls SecretStore and switches screens. List row indexes match the
 * store's entry indexes because the rows are filled from the store's title vector, so the list
 * selection is passed straight to the store.
 */
package com.obdelia.j2me.safesecret;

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
import javax.microedition.midlet.MIDlet;

public class SafeSecret extends MIDlet implements CommandListener {
	private Form welcomeForm = new Form("Welcome");

	private Form loginForm = new Form("Welcome");

	/**
	 * Because the list is IMPLICIT, picking a row fires List.SELECT_COMMAND, which opens that
	 * entry's details.
	 */
	private List passwordList = new List("Your Passwords", List.IMPLICIT);

	/**
	 * The master, login and change-master fields all mask input and allow up to 20 characters.
	 */
	private TextField masterField = new TextField("Password", null, 20,
			TextField.PASSWORD);

	private TextField loginPasswordField = new TextField("Password", null, 20,
			TextField.PASSWORD);

	private TextField masterReenterField = new TextField("Reenter Password",
			null, 20, TextField.PASSWORD);

	private Form changeMasterForm = new Form("Enter New Password");

	private TextField changePasswordField = new TextField("Password", null, 20,
			TextField.PASSWORD);

	private TextField changeReenterField = new TextField("Reenter Password",
			null, 20, TextField.PASSWORD);

	private Command okCommand = new Command("OK", Command.OK, 0);

	private Command backCommand = new Command("Back", Command.BACK, 0);

	private Command addCommand = new Command("Add Password", Command.SCREEN, 1);

	private Command delCommand = new Command("Del Password", Command.SCREEN, 2);

	private Command editCommand = new Command("Edit Entry", Command.SCREEN, 4);

	private Command changeMasterCommand = new Command("Change Master",
			Command.SCREEN, 5);

	private Command aboutCommand = new Command("About", Command.SCREEN, 6);

	private Command exitCommand = new Command("Exit", Command.SCREEN, 7);

	private Command yesCommand = new Command("Yes", Command.OK, 0);

	private Command noCommand = new Command("No", Command.CANCEL, 0);

	/**
	 * One alert is shared by every validation message, and each use resets its text and makes it
	 * stay until the user dismisses it.
	 */
	private Alert errorAlert = new Alert("Error");

	private Form confirmForm = new Form("Confirm");

	private Form entryForm = new Form("Enter Info");

	private TextField titleField = new TextField("Title", null, 20,
			TextField.ANY);

	private TextField infoField = new TextField("Info", null, 100,
			TextField.ANY);

	private TextField passwordField = new TextField("Password", null, 100,
			TextField.ANY);

	private Form editForm = new Form("Edit Info");

	private TextField editTitleField = new TextField("Title", null, 20,
			TextField.ANY);

	private TextField editInfoField = new TextField("Info", null, 100,
			TextField.ANY);

	private TextField editPasswordField = new TextField("Password", null, 100,
			TextField.ANY);

	private Form aboutForm = new Form("About");

	/**
	 * This form is rebuilt on each view, and only its Back command is fixed.
	 */
	private Form infoForm = new Form("Password Info");

	/**
	 * The store is created on the first startApp and stays non-null afterwards, which also marks
	 * the screens as built.
	 */
	private SecretStore store;

	public void startApp() {
		// The platform calls startApp again when resuming from pause, and returning here keeps
		// forms from getting duplicate items and commands.
		if (store != null)
			return;
		store = new SecretStore();
		welcomeForm.append("Please set your master password");
		welcomeForm.append(masterField);
		welcomeForm.append(masterReenterField);
		welcomeForm.addCommand(okCommand);
		welcomeForm.setCommandListener(this);
		loginForm.append("Enter your master password");
		loginForm.append(loginPasswordField);
		loginForm.addCommand(okCommand);
		loginForm.setCommandListener(this);
		changeMasterForm.append("Enter your new master password");
		changeMasterForm.append(changePasswordField);
		changeMasterForm.append(changeReenterField);
		changeMasterForm.addCommand(okCommand);
		changeMasterForm.addCommand(backCommand);
		changeMasterForm.setCommandListener(this);
		passwordList.addCommand(addCommand);
		passwordList.addCommand(delCommand);
		passwordList.addCommand(editCommand);
		passwordList.addCommand(changeMasterCommand);
		passwordList.addCommand(aboutCommand);
		passwordList.addCommand(exitCommand);
		passwordList.setCommandListener(this);
		aboutForm.append("Safe Secret");
		aboutForm.append("Copyright (c) 2004 Example Author");
		aboutForm.append("http://vendor.example");
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		entryForm.append("Enter new entry");
		entryForm.append(titleField);
		entryForm.append(infoField);
		entryForm.append(passwordField);
		entryForm.addCommand(okCommand);
		entryForm.addCommand(backCommand);
		entryForm.setCommandListener(this);
		editForm.append("Edit entry");
		editForm.append(editTitleField);
		editForm.append(editInfoField);
		editForm.append(editPasswordField);
		editForm.addCommand(okCommand);
		editForm.addCommand(backCommand);
		editForm.setCommandListener(this);
		confirmForm.append("Are you sure you want to delete this entry?");
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		store.open();
		// hasRecords is true once a master record exists, so a returning user gets the login form.
		if (store.hasRecords()) {
			Display.getDisplay(this).setCurrent(loginForm);
		} else {
			Display.getDisplay(this).setCurrent(welcomeForm);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Rebuilds the rows from the store's cached titles without reading records, so it shows
	 * whatever the store's last reload produced.
	 */
	public void updatePasswordList() {
		int nsz = passwordList.size();
		// Deleting index 0 nsz times empties the list; the size is captured first because each
		// delete shifts the remaining rows down.
		for (int i = 0; i < nsz; i++) {
			passwordList.delete(0);
		}
		Vector v = store.getTitles();
		for (int i = 0; i < v.size(); i++) {
			passwordList.append((String) v.elementAt(i), null);
		}
	}

	/**
	 * Shows the alert over back and returns false unless the pair is acceptable. With the equality
	 * test below, only equal non-empty strings pass, since an empty first field against a filled
	 * reentry fails as a mismatch.
	 */
	private boolean validateNewPasswords(TextField field,
			TextField reenterField, Form back) {
		if (field.getString() == null || reenterField.getString().length() == 0) {
			errorAlert.setString("Your must fill both of the password");
			errorAlert.setTimeout(Alert.FOREVER);
			// Once the alert is dismissed, the display returns to back, so the form keeps the
			// typed values.
			Display.getDisplay(this).setCurrent(errorAlert, back);
			return false;
		}

		if (!field.getString().equals(reenterField.getString())) {
			errorAlert.setString("Your passwords did not match");
			errorAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(errorAlert, back);
			return false;
		}

		return true;
	}

	private void show(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	private void showAlert(Alert alert, Displayable back) {
		Display.getDisplay(this).setCurrent(alert, back);
	}

	/**
	 * First-run handler: it stores a validated new master password and moves on to the list.
	 */
	public void commandActionMasterPassword(Command c) {
		if (c == okCommand) {
			if (validateNewPasswords(masterField, masterReenterField,
					welcomeForm)) {
				store.setMasterPassword(masterField.getString());
				updatePasswordList();
				show(passwordList);
			}
		}
	}
	
	public void commandActionAskMasterPassword(Command c) {
		if (c == okCommand) {
			if (loginPasswordField.getString() == null||
					loginPasswordField.getString().length() == 0) {
				errorAlert.setString("Your must fill the password");
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert, loginForm);
				return;
			}

			// On success the store keeps the password and reloads its titles, so
			// updatePasswordList sees current entries.
			if (store.checkPassword(loginPasswordField.getString())) {
				updatePasswordList();
				show(passwordList);
			} else {
				errorAlert.setString("Wrong password");
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert, loginForm);
			}
		}		
	}

	public void commandActionPasswordList(Command c) {
		if (c == addCommand) {
			show(entryForm);
		} else if (c == okCommand || c == List.SELECT_COMMAND) {
			if (passwordList.getSelectedIndex() > -1) {

				int idx = passwordList.getSelectedIndex();
				// Items from a previous view are cleared before this entry's fields are added.
				int nsz = infoForm.size();
				for (int i = 0; i < nsz; i++) {
					infoForm.delete(0);
				}
				// Field indexes 0, 1 and 2 are the title, info and password in the store's record
				// layout.
				infoForm.append(new StringItem("Title:", store.getField(idx, 0)));
				infoForm.append(new StringItem("Info:", store.getField(idx, 1)));
				infoForm.append(new StringItem("Password:", store.getField(idx,
						2)));

				show(infoForm);
			}

		} else if (c == delCommand) {
			// Confirmation opens only with a row selected, so the index read later in
			// commandActionConfirm refers to that row.
			if (passwordList.getSelectedIndex() > -1) {
				show(confirmForm);
			}
		} else if (c == exitCommand) {
			notifyDestroyed();
		} else if (c == changeMasterCommand) {
			show(changeMasterForm);
		} else if (c == editCommand) {
			if (passwordList.getSelectedIndex() > -1) {
				int idx = passwordList.getSelectedIndex();
				// Prefills the edit form with the current values; commandActionEditEntry reads the
				// selection again when OK is pressed.
				editTitleField.setString(store.getField(idx, 0));
				editInfoField.setString(store.getField(idx, 1));
				editPasswordField.setString(store.getField(idx, 2));
				show(editForm);
			}
		} else if (c == aboutCommand) {
			show(aboutForm);
		}
	}

	public void commandActionConfirm(Command c) {
		if (c == yesCommand) {
			// The list does not change while the confirm form is up, so its selected index is
			// still the row picked on the list.
			store.deleteEntry(passwordList.getSelectedIndex());
			updatePasswordList();
		}
		show(passwordList);
	}

	public void commandActionChangeMaster(Command c) {
		if (c == backCommand) {
			show(passwordList);
		} else if (c == okCommand) {
			if (validateNewPasswords(changePasswordField, changeReenterField,
					changeMasterForm)) {
				// The store re-encrypts every entry under the new password before switching to it.
				store.setMasterPassword(changePasswordField.getString());
				updatePasswordList();
				show(passwordList);
			}

		}
	}

	public void commandActionPasswordEntry(Command c) {
		if (c == backCommand) {
			show(passwordList);
		} else if (c == okCommand) {
			// The title must contain a non-blank character, while info and password may be empty.
			if (titleField.getString() == null || 
					titleField.getString().trim().length() == 0) {
				errorAlert.setString("Your must fill the title");
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert, entryForm);				
				return;
			}
			store.addEntry(titleField.getString(), infoField.getString(),
					passwordField.getString());
			updatePasswordList();
			show(passwordList);
		}
	}
	
	public void commandActionEditEntry(Command c) {
		if (c == backCommand) {
			show(passwordList);
		} else if (c == okCommand) {
			// An index of -1 means no row is selected; OK then does nothing and the edit form
			// stays on screen.
			int sIdx = passwordList.getSelectedIndex();
			if (sIdx < 0)
				return;

			if (editTitleField.getString() == null || 
					editTitleField.getString().trim().length()==0) {
				errorAlert.setString("Your must fill the title");
				errorAlert.setTimeout(Alert.FOREVER);
				showAlert(errorAlert, editForm);				
				return;
			}
			// updateEntry keeps the entry's timestamp, so the entry keeps its place in the list
			// order.
			store.updateEntry(sIdx, editTitleField.getString(), editInfoField
					.getString(), editPasswordField.getString());
			updatePasswordList();
			show(passwordList);
		}
	}

	/**
	 * Dispatches on the source screen because OK and Back are shared between forms; the info and
	 * about screens only return to the list.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == welcomeForm) {
			commandActionMasterPassword(c);
		} else if (d == passwordList) {
			commandActionPasswordList(c);
		} else if (d == loginForm) {
			commandActionAskMasterPassword(c);
		} else if (d == entryForm) {
			commandActionPasswordEntry(c);			
		} else if (d == infoForm) 	{
			show(passwordList);
		} else if (d == confirmForm) {
			commandActionConfirm(c);
		} else if (d == changeMasterForm) {
			commandActionChangeMaster(c);
		} else if (d == editForm) {
			commandActionEditEntry(c);
		} else if (d == aboutForm) {
			show(passwordList);
		}
	}
}
