/*
 * Holds two fixed int constants in an abstract class without other members.
 */
package app.ui;

public abstract class DimenIds {

   public static final int dimenIdFirst = 2131165363;
   public static final int dimenIdSecond = 2131165364;
  
}
