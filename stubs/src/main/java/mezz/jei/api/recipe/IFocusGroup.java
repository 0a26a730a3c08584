// Stand-in for mezz.jei.api.recipe.IFocusGroup (JEI): the ingredients the player is looking up, if any.
package mezz.jei.api.recipe;

public interface IFocusGroup {

    boolean isEmpty();

    /** No focus. */
    IFocusGroup EMPTY = () -> true;
}
