import javax.microedition.rms.RecordStore;

/**
 * A persistent model object: one record of the record store named at construction.
 */
public abstract class Item {

  private final String storeName;
  /**
   * 0 means no record yet; RMS record ids start at 1.
   */
  private int recordId;
  private Renderer renderer;

  public Item(String storeName) {
    this.storeName = storeName;
  }

  public final void setRecordId(int recordId) {
    this.recordId = recordId;
  }

  public final void setRenderer(Renderer renderer) {
    this.renderer = renderer;
  }

  public final Renderer getRenderer() {
    return renderer;
  }

  /**
   * Adds the record, or rewrites it when this item already has one.
   */
  public void save() {
    RecordStore store = null;
    try {
      // Opened, and created when missing, on each save and closed again in finally.
      store = RecordStore.openRecordStore(storeName, true);
      // Stored in the platform default encoding.
      byte[] data = serialize().getBytes();
      if (recordId > 0) {
        store.setRecord(recordId, data, 0, data.length);
      } else {
        // The new id is kept so the next save rewrites this record.
        recordId = store.addRecord(data, 0, data.length);
      }
    } catch (Exception err) {
      err.printStackTrace();
    } finally {
      AdManager.closeQuietly(store);
    }
  }

  /**
   * Removes the record; a later save adds a new one.
   */
  public void delete() {
    if (recordId <= 0) {
      return;
    }
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      store.deleteRecord(recordId);
    } catch (Exception err) {
      err.printStackTrace();
    } finally {
      AdManager.closeQuietly(store);
    }
    // Cleared even when deleting failed, so the next save adds a new record.
    recordId = 0;
  }

  public final void notifyChanged() {
    AppConfig.getInstance().repaint();
  }

  public abstract String serialize();

  public abstract void deserialize(String data);
}
