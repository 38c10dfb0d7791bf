/*
 * Overscroll factory that can also build a modifier node for a given item set.
 */
package ui.scroll;

public interface ScrollModifierFactory extends OverscrollFactory {
    x1.j_2 createModifier(y.i_2 itemSet);
}
