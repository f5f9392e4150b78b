/*
 * Maps an item to the layout resource used as its view type.
 */
package com.telnevia.b2s.teahomework.widget.adapter;

public interface ViewTypeResolver<T> {
    int resolveType(T t);
}
