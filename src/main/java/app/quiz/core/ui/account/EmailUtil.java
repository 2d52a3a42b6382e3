package app.quiz.core.ui.account;

import app.model.BankMetaData;
import app.ui.MainFrame;
import app.util.AppGlobals;

import javax.swing.JOptionPane;

/**
 * The user's e-mail address for a bank's server. It is asked once per bank id and kept in the
 * preferences.
 */
public class EmailUtil {

	public static String getUserEmail(BankMetaData metaData) {
		String key = "useremail." + metaData.getBankid();
		String email = AppGlobals.getPreference(key, "");
		if (email == null || email.trim().length() == 0) {
			email = JOptionPane.showInputDialog(MainFrame.instance,
					"Please enter your e-mail address. It is sent to "
							+ (metaData.getCompanyname() == null ? "the bank's server" : metaData.getCompanyname())
							+ " with the request.",
					"E-Mail", JOptionPane.QUESTION_MESSAGE);
			if (email == null) {
				return "";
			}
			email = email.trim();
			if (email.length() > 0) {
				AppGlobals.savePreference(key, email);
			}
		}
		return email.trim();
	}
}
