/**
 * The tag of Board's package-level constructor; always null.
 */
public final class AccessTag {

   private AccessTag() {
   }
}
