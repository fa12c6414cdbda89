/*
 * Callback for a search UI: a submitted query, or closing the search.
 */
package com.welreto.triary.viewdefine;

public interface OnSearchListener {
    void search(String query);
    void close();
}
