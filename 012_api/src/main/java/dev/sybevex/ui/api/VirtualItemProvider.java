package dev.sybevex.ui.api;

/** Creates item subtrees for a virtualized list. */
public interface VirtualItemProvider {
    /** Creates a tree for the zero-based item index. */
    UiNode create(int index);
}
