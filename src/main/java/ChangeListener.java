/**
 * A listener for EffectList's changes; the game passes none.
 */
public interface ChangeListener {
}
