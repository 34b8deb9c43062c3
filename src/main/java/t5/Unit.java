package t5;

/**
 * The type with only one value: the Unit object.
 */
public final class Unit {

  /**
   * This is the only instance, because the constructor is private.
   */
  public static final Unit INSTANCE = new Unit();

  @Override
  public String toString() {
    // The same text as Kotlin's own Unit, so printed output reads alike.
    return "kotlin.Unit";
  }

  private Unit() {
    // Private constructor.
  }
}
