/*
 * Dialog completion callbacks; result codes equal DialogInterface's positive and negative buttons.
 */
package org.veltelix.imageanimator;

public interface MainCallBack {
    int OK_BUTTON = -1;
    int CANCEL_BUTTON = -2;
    void dialogScreenFinished(int finish);
    void dialogVersionFinished();
}
