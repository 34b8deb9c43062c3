// Stand-in for the app store's in-app review service, which is not here: the review info.
package o5;

public class b_2 {
}
