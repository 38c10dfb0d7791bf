package ui.scroll;

/**
 * Default effect factory that opens and closes a composer group and returns Instrument.DEFAULT
 * without using itemSet.
 */
public interface OverscrollFactory {
    
    default InputHandler createEffect(y.i_2 itemSet, n0.p_2 composer) {
        composer.Q(1257603829);
        Instrument effect = Instrument.DEFAULT;
        composer.p(false);
        return effect;
    }
}
