/*
 * Detail screen that only runs the inherited dialog-shower setup and returns no dialog wrapper.
 */
package com.velnorel.android.rss.ui;

import android.os.Bundle;

public class DetailActivity extends AbstractDialogShowerActivity {
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected DialogWrapper onGenerateDialogWrapper() {
        return null;
    }

}
