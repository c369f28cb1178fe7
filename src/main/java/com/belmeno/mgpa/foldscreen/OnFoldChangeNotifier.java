/*
 * Callback told of each new fold status.
 */
package com.belmeno.mgpa.foldscreen;

public interface OnFoldChangeNotifier {
    /**
     * @param foldStatus one of the FoldScreenHelper STATUS_ constants
     */
    void onFoldChange(int foldStatus);
}
