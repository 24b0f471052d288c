/**
 * A look for FontSpec; the game names none.
 */
public class Theme {
}
