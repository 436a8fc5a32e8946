/*
 * Account screen with several modes, chosen by the static mode field: a chooser, a name and
 * password form for new or existing users, a password-only login, and phone-number password
 * recovery. buildScreen creates the items for the current mode, then updateMenu sets the soft-key
 * labels for that same mode. onSelect, onAction and onBack change mode and call rebuildScreen to
 * move between screens. mode and isNewUser are static, so every instance shares them and they keep
 * their values across rebuilds. onAction checks the input and then hands a new Account to the app,
 * reconnects with it, or sends a recovery request.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class LoginForm extends BaseScreen implements CommandListener, ScreenCallback {
	/**
	 * Chooses between the registration and the existing-login variants of modes 2 and 8. It is set
	 * by onSelect in mode 1 or by setNewUser.
	 */
	private static boolean isNewUser;
	/**
	 * 1 is the chooser, 2 and 8 are the name and password form, 3 is the password-only login, and
	 * 4 to 7 are phone recovery started from modes 1, 3, 8 and 2 respectively.
	 */
	private static int mode;
	private TextItem infoText;
	private TextFieldItem nameField;
	private TextFieldItem passwordField;
	private TextFieldItem confirmPasswordField;
	private TextFieldItem phoneField;
	private TextFieldItem emailField;
	/**
	 * Loaded from SettingsStore when the form or login screen is built. When it is null, onAction
	 * in modes 2 and 8 passes the account straight to the app.
	 */
	private Account savedAccount;
	private CheckBoxItem newAccountOption;
	private CheckBoxItem existingAccountOption;
	private CheckBoxItem savePasswordOption;
	private CheckBoxItem forgotPasswordOption;

	/**
	 * mode is static, so constructing a form also changes the mode seen by any other instance.
	 */
	public LoginForm(int initialMode) {
		mode = initialMode;
		initFlags();
	}

	private void initFlags() {
		this.initialized = true;
	}

	/**
	 * A mode outside 1 to 8 adds no items, and updateMenu leaves the labels unchanged for it.
	 */
	public void buildScreen() {
		switch (mode) {
			case 1:
				buildChooserScreen();
				break;
			case 2:
			case 8:
				buildSignupScreen();
				break;
			case 3:
				buildLoginScreen();
				break;
			case 4:
			case 5:
			case 6:
			case 7:
				buildPhoneScreen();
				break;
		}
		updateMenu();
	}

	/**
	 * Modes 4 to 7 share this screen. Only the mode that onAction or onBack returns to differs.
	 */
	private void buildPhoneScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Daftar"));
		this.infoText = new TextItem(0, 20, 2, 0, 2, 2, this, "Masukan nomor telpon untuk menerima detail nama dan pasword kamu melalui sms", this.font);
		addItem(this.infoText);
		this.phoneField = new TextFieldItem(0, 20, 6, 0, 2, 2, this, this.font, FormFactory.getInputMode(), 32, "Nomor telpon", this.titleFont);
		// Prefilled with "+" because onAction rejects numbers without a country code.
		this.phoneField.setText("+");
		addItem(this.phoneField);
	}

	private void buildChooserScreen() {
		this.newAccountOption = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, this.font, this.app.getResources().getImage("nimbuzzonline"), null, null, "Daftar baru");
		addItem(this.newAccountOption);
		this.existingAccountOption = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, this.font, this.app.getResources().getImage("nimbuzzonline"), null, null, "Login dengan nama yang terdaftar");
		addItem(this.existingAccountOption);
		// Selectable, underlined link. When it has focus, onSelect switches to recovery mode 4.
		this.forgotPasswordOption = new CheckBoxItem(0, 20, 12, 0, 4, 2, this, Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null, "Lupa password");
		this.forgotPasswordOption.setSelectable(true);
		addItem(this.forgotPasswordOption);
	}

	private void buildSignupScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Daftar"));
		// isNewUser must already be set (onSelect or setNewUser) because it selects the text
		// and the extra fields.
		this.infoText = new TextItem(0, 20, 2, 0, 2, 2, this, isNewUser ? "Pilih nama dan password untuk daftar baru" : "Masukan Nama dan Password dari nama yang telah terdaftar", this.font);
		addItem(this.infoText);
		this.nameField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.font, TextField.ANY, 32, "Nama pengguna", this.titleFont);
		addItem(this.nameField);
		this.passwordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.font, TextField.PASSWORD, 32, "Password", this.titleFont);
		addItem(this.passwordField);
		// The confirm and email fields exist only for new users. onAction reads them only when
		// isNewUser is true.
		if (isNewUser) {
			this.confirmPasswordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.font, TextField.PASSWORD, 32, "Ualngi password", this.titleFont);
			addItem(this.confirmPasswordField);
			this.emailField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.font, TextField.EMAILADDR, 60, "Email (harao diisi)", this.titleFont);
			addItem(this.emailField);
			addItem(new TextItem(0, 20, 4, 0, 2, 2, this, "Masukan email jika kamu ingin suatu saat mengembalikannya lagi bila lupa.", this.font));
		}
		this.savePasswordOption = new CheckBoxItem(0, 20, 8, 2, 2, 2, this, this.font, 1, "Simpan password");
		this.savePasswordOption.setChecked(true);
		addItem(this.savePasswordOption);
		// The save-password box is the inverse of the stored hidePassword flag, and the same
		// inversion is applied when onAction builds the Account.
		this.savedAccount = SettingsStore.load();
		if (this.savedAccount != null) {
			this.nameField.setText(this.savedAccount.username);
			this.passwordField.setText(this.savedAccount.password);
			this.savePasswordOption.setChecked(!this.savedAccount.hidePassword);
		}
		if (!isNewUser) {
			this.forgotPasswordOption = new CheckBoxItem(0, 20, 12, 0, 4, 2, this, Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null, "Lupa password");
			this.forgotPasswordOption.setSelectable(true);
			addItem(this.forgotPasswordOption);
		}
	}

	private void buildLoginScreen() {
		setTitle(FormFactory.createTitle(this.titleFont, this.width, "Login"));
		// onAction in mode 3 compares the typed password with this account's password.
		this.savedAccount = SettingsStore.load();
		this.infoText = new TextItem(0, 20, 2, 0, 2, 2, this, "Masukan password untuk login", this.font);
		addItem(this.infoText);
		this.passwordField = new TextFieldItem(0, 20, 2, 0, 2, 2, this, this.font, TextField.PASSWORD, 32, "Password", this.titleFont);
		addItem(this.passwordField);
		this.forgotPasswordOption = new CheckBoxItem(0, 20, 12, 0, 4, 2, this, Font.getFont(this.font.getFace(), Font.STYLE_UNDERLINED, this.font.getSize()), null, null, null, "Lupa password");
		this.forgotPasswordOption.setSelectable(true);
		addItem(this.forgotPasswordOption);
	}

	/**
	 * The chooser has no left label because its options act through onSelect.
	 */
	public void updateMenu() {
		switch (mode) {
			case 1:
				setLeftLabel(null);
				setRightLabel("Keluar");
				return;
			case 2:
			case 8:
				setLeftLabel("OK");
				setRightLabel("Kembali");
				return;
			case 3:
				setLeftLabel("OK");
				setRightLabel("Keluar");
				return;
			case 4:
			case 5:
			case 6:
			case 7:
				setLeftLabel("Kiarim");
				setRightLabel("Kemnali");
				return;
			default:
				return;
		}
	}

	public void paint(Graphics g) {
	}

	public boolean handleKey(int keyCode, int action) {
		return false;
	}

	/**
	 * Every dialog outcome below just closes the dialog and redraws. The form and its mode stay as
	 * they were.
	 */
	public void onDismissed(int type) {
		this.app.dismiss();
		this.app.refresh();
	}

	public void onPrimary(int type) {
		this.app.dismiss();
		this.app.refresh();
	}

	public void onCommand(Command command) {
	}

	public void onSecondary(int type) {
		this.app.dismiss();
		this.app.refresh();
	}

	/**
	 * Modes 2 and 8 check, in order: empty name, blank password, empty confirmation, name
	 * characters for new users, matching passwords, then the optional email. The first failure
	 * focuses its field, shows a dialog and returns.
	 */
	public void onAction() {
		switch (mode) {
			case 2:
			case 8: {
				try {
					if (this.nameField.getText().length() == 0) {
						focusItem(this.nameField);
						throw new Exception("Nama pengguna");
					}
					if (this.passwordField.getText().trim().length() == 0) {
						focusItem(this.passwordField);
						throw new Exception("Password");
					}
					if (isNewUser && this.confirmPasswordField.getText().length() == 0) {
						focusItem(this.confirmPasswordField);
						throw new Exception("Ualngi password");
					}
				} catch (Exception ex) {
					// The exception message is the field label, so an empty password produces the
					// label followed by " kosong".
					this.app.showDialog(3, null, new StringBuffer().append("").append(ex.getMessage()).append(" kosong").toString(), this);
					return;
				}
				try {
					if (isNewUser && !FormFactory.isValidName(this.nameField.getText())) {
						focusItem(this.nameField);
						throw new Exception("Nama pengguna");
					}
				} catch (Exception ex) {
					this.app.showDialog(3, null, new StringBuffer().append("").append(ex.getMessage()).append("kamu masukan karakter yang salah").toString(), this);
					return;
				}
				// A mismatch focuses the password field, not the confirmation.
				if (isNewUser && !this.confirmPasswordField.getText().equals(this.passwordField.getText())) {
					focusItem(this.passwordField);
					this.app.showDialog(3, null, "Maaf, password yang kamu masukan tidak terdaftar, silakan coba lagi.", this);
					return;
				}
				// email stays null for existing users and for blank input. Only a non-blank value
				// has to pass isValidEmail.
				String email = null;
				if (isNewUser && this.emailField != null && this.emailField.getText().trim().length() > 0) {
					if (!FormFactory.isValidEmail(this.emailField.getText().trim())) {
						focusItem(this.emailField);
						this.app.showDialog(3, null, "maaf, email tidak sah", this);
						return;
					}
					email = this.emailField.getText().trim();
				}
				// The display name is also the user name. The last argument is true when the
				// save-password box is unchecked.
				Account newAccount = new Account(this.nameField.getText(), this.passwordField.getText(), this.nameField.getText(), email, !this.savePasswordOption.isChecked());
				if (this.savedAccount == null) {
					this.app.setAccount(newAccount, isNewUser);
					this.app.showScreen(this, true);
					break;
				}
				// The same credentials while already logged in only save the settings and go home,
				// with no reconnect.
				if (this.savedAccount.username.equals(this.nameField.getText()) && this.savedAccount.password.equals(this.passwordField.getText()) && this.app.isLoggedIn()) {
					SettingsStore.save(newAccount);
					this.app.showHome();
					break;
				}
				// In any other case the current session is closed and a new connection is started
				// with the new account, with reconnect, auto-connect and retry enabled.
				this.app.getConnection().closeSession();
				this.app.setAccount(newAccount, isNewUser);
				this.app.setReconnect(true);
				this.app.setAutoConnect(true);
				this.app.setRetry(true);
				this.app.startConnect();
				this.app.setConnectFlags(false, true);
				this.app.openConnection();
				this.app.showDialog(1, null, null, "Penyambungan ke server....", this.app, null);
				break;
			}
			case 3:
				// Mode 3 checks the typed password against the account that buildLoginScreen
				// loaded.
				if (this.passwordField.getText().length() == 0) {
					this.app.showDialog(3, null, "Silakan masukan password", this);
					break;
				}
				if (!this.passwordField.getText().equals(this.savedAccount.password)) {
					this.app.showDialog(3, null, "maaf sepertinya password salah.", this);
					break;
				}
				this.app.showScreen(this, true);
				break;
			case 4:
			case 5:
			case 6:
			case 7: {
				// Example: "+62..." passes both checks if hasCountryCode accepts it. An empty or
				// space-only entry stops at the first check.
				String phone = this.phoneField.getText().trim();
				if (FormFactory.isEmpty(phone)) {
					this.app.showMessage("Silakan masukan nomor telpon kamu", true, false);
					return;
				}
				if (!FormFactory.hasCountryCode(phone)) {
					this.app.showMessage("Nomor harus dengan kode internasional.", true, false);
					return;
				}
				// go back to the screen the recovery was started from
				if (mode == 4) {
					mode = 1;
				} else if (mode == 6) {
					mode = 8;
				} else if (mode == 7) {
					mode = 2;
				} else {
					mode = 3;
				}
				// The screen is rebuilt for the return mode before the request is sent, and this
				// form is given to the request as its callback.
				rebuildScreen();
				this.app.showMessage("Kamu akan menerima sms berisi data kamu.", false, false);
				new RecoveryRequest(this).send(phone);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Modes 1 and 3 quit the application. Mode 8 always goes home. Mode 2 goes home only when
	 * logged in and otherwise returns to the chooser. Recovery modes return to the mode they were
	 * started from.
	 */
	public void onBack() {
		switch (mode) {
			case 1:
			case 3:
				Nimbuzz.quit();
				return;
			case 2:
				if (this.app.isLoggedIn()) {
					this.app.showHome();
					return;
				}
				mode = 1;
				rebuildScreen();
				return;
			case 4:
				mode = 1;
				rebuildScreen();
				return;
			case 5:
				mode = 3;
				rebuildScreen();
				return;
			case 6:
				mode = 8;
				rebuildScreen();
				return;
			case 7:
				mode = 2;
				rebuildScreen();
				return;
			case 8:
				this.app.showHome();
				return;
			default:
				return;
		}
	}

	/**
	 * Acts only when one of the known options has focus. Example: in mode 8, choosing the forgot
	 * link goes to mode 6, and onBack or a sent request brings it back to 8.
	 */
	public void onSelect() {
		switch (mode) {
			case 1:
				if (this.newAccountOption != null && this.newAccountOption.isFocused()) {
					isNewUser = true;
					mode = 2;
					rebuildScreen();
					return;
				} else if (this.existingAccountOption != null && this.existingAccountOption.isFocused()) {
					isNewUser = false;
					mode = 2;
					rebuildScreen();
					return;
				} else if (this.forgotPasswordOption != null && this.forgotPasswordOption.isFocused()) {
					mode = 4;
					rebuildScreen();
					return;
				} else {
					return;
				}
			case 2:
			case 8:
				if (this.forgotPasswordOption != null && this.forgotPasswordOption.isFocused()) {
					if (mode == 8) {
						mode = 6;
					} else {
						mode = 7;
					}
					rebuildScreen();
					return;
				}
				return;
			case 3:
				if (this.forgotPasswordOption != null && this.forgotPasswordOption.isFocused()) {
					mode = 5;
					rebuildScreen();
					return;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Takes effect at the next build of mode 2 or 8, and is shared by all instances.
	 */
	public static void setNewUser(boolean newUser) {
		isNewUser = newUser;
	}

	public void onAccountMissing(String msisdn) {
		this.app.showMessage("nomor yang kamu masukan tidak terdaftar. silakan daftar dengan nama baru.", true, false);
	}

	public void onConnectFailed(String msisdn) {
		this.app.showMessage("ugh, sambungan gagal", true, false);
	}

	public void onVerifyStarted(String msisdn) {
	}
}
