/*
 * Holds two fixed int constants in an abstract class with no other members.
 */
package app.resource;

public abstract class ViewIds {

   public static final int viewIdFirst = 2131361794;
   public static final int viewIdSecond = 2131361843;
  
}
