/**
 * Runnable that, when run, sets the owner's status panel title label to the key and its level
 * indicator to the value truncated to a byte (3.7 gives 3).
 */
final class DeferredSetter implements Runnable {
    private final String key;
    private final float value;
    private final ThemeContext2 owner;

    DeferredSetter(ThemeContext2 owner, String key, float value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    public final void run() {
        StatusPanel.getTitleLabel(ThemeContext2.getStatusPanel(owner)).setText(key);
        StatusPanel.getLevelIndicator(ThemeContext2.getStatusPanel(owner)).setLevel((byte) (int) value);
    }
}
