package com.lanmeno.log.gui.model;

/**
 * Steps from a selected element to the next or previous element of the same kind, for the
 * "previous/next item" actions. A view publishes one in its lookup for the elements it shows.
 *
 * @param <T> the kind of element handled
 */
public abstract class SelectionController<T extends UIElement> {

    private final Class<T> type;

    protected SelectionController(Class<T> type) {
        this.type = type;
    }

    /**
     * @return the next element, or null at the end
     */
    public abstract T getNext(T element);

    /**
     * @return the previous element, or null at the start
     */
    public abstract T getPrevious(T element);

    /**
     * Steps from any element: null when this controller does not handle its kind, or when there
     * is no element in that direction.
     */
    public final UIElement step(UIElement element, boolean forward) {
        if (!type.isInstance(element)) {
            return null;
        }
        T t = type.cast(element);
        return forward ? getNext(t) : getPrevious(t);
    }
}
