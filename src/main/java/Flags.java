public class Flags {
  public String label;
  public long timeMillis;
  public byte mode;
  public int count;
  public static boolean dirty;
}
