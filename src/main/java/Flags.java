/**
 * Public mutable fields with no behaviour, plus a static dirty flag shared across instances.
 */
public class Flags {
  public String text;
  public long key;
  public byte repeatType;
  public int recordId;
  public static boolean dirty;
}
