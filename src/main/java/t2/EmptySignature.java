package t2;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

/** An {@linkplain Key empty key} that does nothing with given data. */
public final class EmptySignature implements Key {

  /**
   * Holds no state, so a single shared instance serves every caller.
   */
  private static final EmptySignature EMPTY_KEY = new EmptySignature();

  public static EmptySignature obtain() {
    return EMPTY_KEY;
  }

  /**
   * Adds nothing to the digest, so this key never changes a cache key.
   */
  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }

  @Override
  public String toString() {
    return "EmptySignature";
  }

  /**
   * obtain always hands out this one instance, so identity comparison already makes every copy
   * equal.
   */
  private EmptySignature() {
    // Private constructor.
  }
}
