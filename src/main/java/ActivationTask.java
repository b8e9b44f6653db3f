/*
 * Asks the licence server about a typed code in two passes of the same object. First it runs as a
 * background thread that makes the request and stores a reply string. Then it posts itself to the
 * UI thread's queue, where the second pass reads that reply. A reply of "ok" completes
 * registration with the code decoded for this device. Any other reply is added to the dialog as a
 * focusable label, and the input field is enabled again.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;

/**
 * Asks the licence server to activate a decoded code; registration completes only when the
 * server accepts it. The answer is handled on the UI thread.
 */
final class ActivationTask extends Thread {
    private final AdManager mgr;
    private final String code;
    private final BorderPanel panel;
    private final CheckBox2 field;
    private String reply;

    ActivationTask(AdManager mgr, String code, BorderPanel panel, CheckBox2 field) {
        this.mgr = mgr;
        this.code = code;
        this.panel = panel;
        this.field = field;
    }

    public final void run() {
        // A null reply marks the first pass, off the UI thread; by the second pass, posted below,
        // the reply has been set.
        if(reply == null) {
            DataInputStream dis = null;
            try {
                // The device code and the typed code are both URL-encoded into the request.
                dis = Connector.openDataInputStream("http://service.example/AppServer/LicenseServer?m=activate&code=" +
                        AdManager.urlEncode(AdManager.deviceCodeOf(mgr)) + "&key=" + AdManager.urlEncode(code) + "&appVersion=" + 7);
                // The server answers with one boolean: true becomes "ok" and false becomes the
                // refusal text, while any exception, including a failed connection, becomes the
                // failure text below.
                reply = dis.readBoolean() ? "ok" : "Activation refused";
            } catch(Exception ex) {
                ex.printStackTrace();
                reply = "Activation failed";
            } finally {
                AdManager.closeQuietly(dis);
            }
            // Posts this same object to the UI thread, so the branch below runs there with the
            // reply already set.
            AppConfig.getInstance().post(this);
            return;
        }
        if(reply.equals("ok")) {
            AdManager.completeRegistration(mgr, panel, field,
                    AdManager.decodeCodeFor(mgr, AdManager.deviceCodeOf(mgr), code), code);
            return;
        }
        Label msg = new Label(reply);
        msg.setFocusable(true);
        panel.add(msg);
        field.setEnabled(true);
        Dialog d = panel.getDialog();
        // The dialog is only shown again when it is still the current screen.
        if(d == AppConfig.getInstance().getCurrentScreen()) {
            d.show();
        }
    }
}
