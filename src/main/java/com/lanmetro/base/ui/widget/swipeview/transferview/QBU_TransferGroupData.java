/*
 * Holds one public, mutable title string supplied when the group is created.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

public class QBU_TransferGroupData {
    public String tittle = "";

    public QBU_TransferGroupData(String tittle) {
        super();
        this.tittle = tittle;
    }
}
