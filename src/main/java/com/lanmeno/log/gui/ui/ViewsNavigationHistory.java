/*
 * Keeps one shared history of view IDs in two stacks, where the top of the back stack is the
 * current view; goBack and goForward move the top entry from one stack to the other.
 */
package com.lanmeno.log.gui.ui;

import java.util.Stack;

public class ViewsNavigationHistory {
    private Stack<Integer> backStack = new Stack<>();
    private Stack<Integer> forwardStack = new Stack<>();

    private static final ViewsNavigationHistory instance = new ViewsNavigationHistory();
    public static ViewsNavigationHistory getInstance() {
        return instance;
    }
    private ViewsNavigationHistory() {

    }

    public void visit(int viewID) {
        // peek() is unboxed to compare with the int, so IDs compare by value, and revisiting the
        // current view adds nothing.
        if (backStack.isEmpty() || backStack.peek() != viewID)
            backStack.push(viewID);
    }

    /**
     * Needs a non-empty back stack, or peek and pop throw EmptyStackException; goForward needs a
     * non-empty forward stack in the same way.
     */
    public void goBack() {
        if (forwardStack.isEmpty() || !forwardStack.peek().equals(backStack.peek()))
            forwardStack.push(backStack.peek());
        backStack.pop();
    }

    public void goForward() {
        if (forwardStack.isEmpty() || !backStack.peek().equals(forwardStack.peek()))
            backStack.push(forwardStack.peek());
        forwardStack.pop();
    }

    public int getBackStackSize() {
        return backStack.size();
    }

    public int getForwardStackSize() {
        return forwardStack.size();
    }

    public int getPreviousViewID() {
        return backStack.peek();
    }

    public int getNextViewID() {
        return forwardStack.peek();
    }

    public void clearHistory() {
        backStack.clear();
        forwardStack.clear();
    }
}
