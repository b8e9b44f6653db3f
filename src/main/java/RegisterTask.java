/**
 * Opens the registration dialog on the UI thread.
 */
final class RegisterTask implements Runnable {
    private final AdManager mgr;

    RegisterTask(AdManager mgr) {
        this.mgr = mgr;
    }

    public final void run() {
        // Runs wherever it is posted; the dialog then opens there.
        mgr.showRegisterDialog();
    }
}
