/*
 * Implemented by a view that reports searches to an OnSearchListener.
 */
package com.welreto.triary.viewdefine;

public interface Searchable {
    void setOnSearchListener(OnSearchListener listener);
}
