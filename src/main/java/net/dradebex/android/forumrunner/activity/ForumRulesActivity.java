/*
 * Shows the forum's rules text from the launching intent as a padded, scrollable text view, using
 * the theme picked in settings.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import net.dradebex.android.forumrunner.utils.Theme;

/**
 * Shows the forum's rules, given as the "rules" extra.
 */
public class ForumRulesActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which builds the window from it.
        setTheme(Theme.getTheme());
        super.onCreate(savedInstanceState);
        TextView rules = new TextView(this);
        rules.setPadding(24, 24, 24, 24);
        rules.setText(getIntent().getStringExtra("rules"));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rules);
        setContentView(scroll);
    }
}
