package t2;

import java.security.MessageDigest;

import y1.f_2;

/** An {@linkplain f_2 empty key} that does nothing with given data. */
public final class a_2 implements f_2 {

  /**
   * Holds no state, so a single shared instance serves every caller.
   */
  private static final a_2 b = new a_2();

  public static a_2 c() {
    return b;
  }

  @Override
  public void b(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }

  private a_2() {
    // Private constructor.
  }
}
