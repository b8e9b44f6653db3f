/*
 * Stand-in for JSR-135's MetaDataControl, which MicroEmulator's Maven artifacts don't serve
 * (microemu-jsr-135 is not on Maven Central). Only the members the midlet calls.
 */
package javax.microedition.media.control;

public interface MetaDataControl extends javax.microedition.media.Control {
  String[] getKeys();

  String getKeyValue(String key);
}
