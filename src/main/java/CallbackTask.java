final class CallbackTask implements Runnable {

  private final int row;
  private final int column;
  private final LibraryLoader owner;

  CallbackTask(LibraryLoader owner, int row, int column) {
    this.owner = owner;
    this.row = row;
    this.column = column;
  }

  public final void run() {
    // Forwards the row and column captured at construction to the loader update.
    LibraryLoader.update(owner, row, column);
  }
}
