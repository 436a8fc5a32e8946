/*
 * Edits one account setting chosen by mode: 1 a buzz checkbox, 2 a phone number, 3 an e-mail
 * address. buildScreen fills the item from the shared phone settings, and onAction checks the
 * input, stores it in those settings, sends it through the connection and then goes back.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The account settings the server keeps for the user (jabber:iq:private): 1 whether buzzes are
 * received, 2 the phone number, 3 the e-mail address. Save sends the setting and goes back.
 */
public class AccountScreen extends BaseScreen {

	private final int mode;
	private TextFieldItem field;
	private CheckBoxItem buzzBox;

	public AccountScreen(int mode) {
		this.mode = mode;
	}

	public void buildScreen() {
		setTitle(FormFactory.createTitle(titleFont, width, mode == 1 ? "Buzz" : mode == 2 ? "Nomor telpon" : "Email"));
		if (mode == 1) {
			buzzBox = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, textFont, 1, "Terima buzz");
			buzzBox.setChecked(app.getPhoneSettings().receiveBuzz);
			addItem(buzzBox);
		} else {
			field = new TextFieldItem(0, 20, 4, 0, 2, 2, this, font, mode == 2 ? FormFactory.getInputMode()
					: TextField.EMAILADDR, mode == 2 ? 32 : 60, mode == 2 ? "Nomor telpon" : "Email", titleFont);
			String value = mode == 2 ? app.getPhoneSettings().number : app.getPhoneSettings().email;
			// A missing number starts as "+" for the international code, and a missing e-mail
			// starts empty.
			field.setText(value != null ? value : mode == 2 ? "+" : "");
			addItem(field);
		}
		setLeftLabel("Simpan");
		setRightLabel("kembali");
	}

	public void onAction() {
		// Mode 1 has no text field, so text is null and the mode 2 and 3 checks below skip it.
		String text = field != null ? field.getText().trim() : null;
		if (mode == 2 && !FormFactory.hasCountryCode(text)) {
			app.showMessage("Nomor harus dengan kode internasional.", true, false);
			return;
		}
		// An empty e-mail passes this check, which lets the user clear the address.
		if (mode == 3 && text.length() > 0 && !FormFactory.isValidEmail(text)) {
			app.showMessage("maaf, email tidak sah", true, false);
			return;
		}
		if (mode == 1) {
			app.getPhoneSettings().receiveBuzz = buzzBox.isChecked();
			app.getConnection().sendBuzzSettings(buzzBox.isChecked());
		} else if (mode == 2) {
			app.getPhoneSettings().number = text;
			app.getPhoneSettings().hasNumber = true;
			app.getConnection().requestPhoneSettings("set", text, null, null);
		} else {
			app.getPhoneSettings().email = text;
			app.getConnection().sendEmailSettings(text);
		}
		// Going back first means the notice opens over the previous screen, so goBack's dismiss of
		// an open dialog cannot close it.
		app.goBack();
		app.showMessage("Pengaturan sudah disimpan.", false, false);
	}

	public void onBack() {
		app.goBack();
	}
}
