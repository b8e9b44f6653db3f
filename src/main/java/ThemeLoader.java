/*
 * Opens a stream for the theme's name and saves its content under that name through
 * SettingsScreen, as a Runnable. Failures print a stack trace and are rethrown unchecked, after a
 * dialog for record-store errors.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStoreException;

final class ThemeLoader implements Runnable {
	private final Theme theme;

	
	ThemeLoader(ThemeHost host, Theme t) {
		this.theme = t;
	}

	public final void run() {
		InputStream in = null;
		try {
			in = AdManager.getInstance().openThemeStream("majimob", theme.getName());
			SettingsScreen.saveThemeRecords(theme.getName(), in);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (RecordStoreException e) {
		    e.printStackTrace();
		    Dialog.show("Error", "Not enough free memory to save the theme\n", "Ok", "");
		    throw new RuntimeException(e.getMessage());
		} finally {
			// Close failures are only printed, so they never replace an exception already thrown
			// from the try block.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

}
