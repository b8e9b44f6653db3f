import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps a Vector of sync-folder records (SyncFolder) in record 1 of a record store:
 * int count, then each record's own fields.
 */
public final class PersistentStore {
  private static final PersistentStore instance = new PersistentStore();

  public static PersistentStore getInstance() {
    return instance;
  }

  /** The records stored under name, as new objects of type; empty when there is no store. */
  public final synchronized Vector load(String name, Class type) {
    Vector items = new Vector();
    RecordStore rs = null;
    try {
      // false: loading never creates the store.
      rs = RecordStore.openRecordStore(name, false);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // A read that fails midway keeps the records read before it; the error is printed.
        for (int n = in.readInt(); n > 0; n--) {
          SyncFolder item = (SyncFolder) type.newInstance();
          item.read(in);
          items.addElement(item);
        }
      }
    } catch (RecordStoreNotFoundException e) {
    } catch (Exception e) {
      e.printStackTrace();
    }
    close(rs);
    return items;
  }

  /** Replaces what is stored under name with the records of items. */
  public final synchronized void store(String name, Vector items) {
    RecordStore rs = null;
    // The records are serialized before the store is opened, so a failing write leaves the stored
    // data as it was.
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(items.size());
      for (int i = 0; i < items.size(); i++) {
        ((SyncFolder) items.elementAt(i)).write(out);
      }
      byte[] data = bytes.toByteArray();
      rs = RecordStore.openRecordStore(name, true);
      // Only record 1 is used. The first store adds it, and later stores overwrite it.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, data, 0, data.length);
      } else {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Runs after both success and failure, so the store is never left open.
    close(rs);
  }

  private static void close(RecordStore rs) {
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
}
