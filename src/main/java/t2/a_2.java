package t2;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/** An {@linkplain Key empty key} that does nothing with given data. */
public final class a_2 implements Key {

  /**
   * Holds no state, so a single shared instance serves every caller.
   */
  private static final a_2 b = new a_2();

  public static a_2 c() {
    return b;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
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
