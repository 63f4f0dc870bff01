/*
 * Callback interface offering two choices: unlock, or go to home.
 */
package com.calromex.moabebe.listener;

public interface UnlockListener {
    void onSelectUnlock();
    void onSelectHome();
}
