/*
 * Undo stack for navigation: callers push a Node after a navigation step, and back() pops the most
 * recent one and calls its undo. Each node type calls back() on the stack managers it holds; the
 * registration node also cancels the registration first. back() on an empty stack does nothing,
 * and clear() drops nodes without undoing them.
 */
package com.ralnorel.bet;

import java.util.Stack;

public class MainStack {

    public static interface Node {
        public void undo();
    }

    public static class NodeLeftAndMainStack implements Node {

        StackManager main;
        LeftStackManager left;

        NodeLeftAndMainStack(LeftStackManager left, StackManager main) {
            this.main = main;
            this.left = left;
        }

        @Override
        public void undo() {
            main.back();
            left.back();
        }
    }

    public static class NodeMainStackCancelRegistration implements Node {

        StackManager main;
        RalnoRelAPI api;

        NodeMainStackCancelRegistration(StackManager main, RalnoRelAPI api) {
            this.main = main;
            this.api = api;
        }

        @Override
        public void undo() {
            api.cancelRegistration(null);
            main.back();
        }
    }

    public static class NodeMainStack implements Node {
        StackManager main;

        NodeMainStack(StackManager _main) {
            main = _main;
        }

        @Override
        public void undo() {
            main.back();
        }
    }

    public static class NodeLeftStack implements Node {

        LeftStackManager left;

        NodeLeftStack(LeftStackManager _left) {
            left = _left;
        }

        @Override
        public void undo() {
            left.back();
        }
    }

    Stack<Node> stack = new Stack<Node>();

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    void push(Node node) {
        stack.add(node);
    }

    /**
     * Opposite of isEmpty.
     */
    boolean canBack() {
        return !stack.isEmpty();
    }

    public void back() {
        if (stack.isEmpty()) {
            return;
        }

        Node node = stack.pop();

        node.undo();
    }

    public void clear() {
        stack.clear();
    }
}
