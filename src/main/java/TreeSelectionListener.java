import java.util.Hashtable;
import java.util.Vector;

/**
 * FIRE in the remote folder list: a node with children shows them, led by a ".." row that goes
 * back to the parent's children (OK on ".." picks the folder whose children are shown).
 */
final class TreeSelectionListener implements ActionListener {
  private final ListBox list;

  TreeSelectionListener(CincopaSyncManager manager, ListBox list, Hashtable tree) {
    this.list = list;
  }

  public final void actionPerformed(ActionEvent evt) {
    Hashtable node = (Hashtable) list.getSelectedItem();
    // Only a ".." row carries "up": the node whose children are listed again.
    Hashtable shown = (Hashtable) node.get("up");
    if (shown == null) {
      Vector children = (Vector) node.get("children");
      // A leaf has nothing to open, so FIRE on it leaves the list as it is.
      if (children == null || children.size() == 0) {
        return;
      }
      shown = node;
    }
    Vector rows = new Vector();
    Object parent = shown.get("parent");
    // The top level has no parent, so it gets no ".." row.
    if (parent != null) {
      Hashtable back = new Hashtable();
      back.put("name", "..");
      back.put("up", parent);
      // The ".." row keeps the shown folder's reference, so OK on it picks that folder.
      if (shown.get("reference") != null) {
        back.put("reference", shown.get("reference"));
      }
      rows.addElement(back);
    }
    Vector children = (Vector) shown.get("children");
    for (int i = 0; i < children.size(); i++) {
      rows.addElement(children.elementAt(i));
    }
    list.setItems(new ChoiceList(rows));
  }
}
