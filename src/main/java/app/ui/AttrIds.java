/*
 * Holds two fixed int constants; the abstract class has no other members.
 */
package app.ui;

public abstract class AttrIds {

   public static final int attrIdFirst = 2130772013;
   public static final int attrIdSecond = 2130772014;
  
}
