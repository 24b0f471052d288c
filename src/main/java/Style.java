/**
 * A renderer for FontSpec; the game names none.
 */
public class Style {
}
