/*
 * Builds the screen in code: one TextView holding the help string resource is the whole content
 * view, with no layout file.
 */
package com.dalralor.br;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the game's help text. */
public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.help_text);
        setContentView(text);
    }
}
