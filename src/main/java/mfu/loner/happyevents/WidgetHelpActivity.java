/*
 * Shows a fixed help screen of eight text blocks under a title and toolbar, styled dark or light.
 * onCreate picks the theme before setContentView, fills each block from string resources, adds
 * line spacing to four of them, then colours the toolbar, title and blocks by the same night-mode
 * check. getResources is overridden so that a system font scale other than 1.0 is replaced by a
 * default configuration. It also rewrites the shared appContext field, which onCreate reads for
 * every string and colour.
 */
package mfu.loner.happyevents;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.CalendarHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WidgetHelpActivity extends AppCompatActivity {

    /**
     * Set to the application context in onCreate, but replaced by a default-configuration context
     * whenever getResources runs with a font scale other than 1.0; nullable because it stays empty
     * until one of those writes happens.
     */
    @Nullable
    public Context appContext;

    @Override
    @SuppressLint({"InflateParams", "SetTextI18n", "SimpleDateFormat", "ResourceType"})
    public void onCreate(@Nullable final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appContext = this.getApplicationContext();

        final android.view.Window window = this.getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // The theme is chosen before setContentView below so the inflated layout picks it up;
        // swapping that order would inflate the views with the activity's starting theme.
        if (CalendarHelper.helper.isNightMode(this.appContext)) {
            this.setTheme(R.style.AppThemeNoBar);

            // Night path: clears translucent status so the status-bar background enabled above is
            // drawn, resets system UI visibility to the plain visible value, then paints the whole
            // window true black.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            final android.view.View decorView = window.getDecorView();
            final int option = android.view.View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(option);
            window.getDecorView()
                    .setBackgroundColor(appContext.getResources().getColor(R.color.colorTrueBlack, null));
        } else {
            this.setTheme(R.style.LightThemeNoBar);
        }

        // Any call to this activity's getResources from here on, with a font scale other than 1.0,
        // swaps appContext, so the lookups below can read from that default-configuration context
        // rather than the application context.
        this.setContentView(R.layout.activity_widget_help);

        final Toolbar toolbar = this.findViewById(R.id.widget_help_toolbar);
        // The toolbar's back arrow just finishes this activity, closing the help screen.
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(final android.view.View v) {
                WidgetHelpActivity.this.finish();
            }
        });
        // 2dp of extra line spacing
        final int textLineSpacing = (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                2,
                this.getApplicationContext().getResources().getDisplayMetrics());

        final android.widget.TextView title = this.findViewById(R.id.widget_help_title);
        final android.widget.TextView help01 = this.findViewById(R.id.widget_help_01);
        final android.widget.TextView help02 = this.findViewById(R.id.widget_help_02);
        final android.widget.TextView help03 = this.findViewById(R.id.widget_help_03);
        final android.widget.TextView help04 = this.findViewById(R.id.widget_help_04);
        final android.widget.TextView help05 = this.findViewById(R.id.widget_help_05);
        final android.widget.TextView help06 = this.findViewById(R.id.widget_help_06);
        final android.widget.TextView help07 = this.findViewById(R.id.widget_help_07);
        final android.widget.TextView help08 = this.findViewById(R.id.widget_help_08);

        help01.setText(this.appContext.getResources().getText(R.string.widget_help_01));
        // Only blocks 01, 05, 06 and 08 get extra spacing: each line height is 1.2 times the
        // font's plus textLineSpacing pixels. For example, on a 2.75 density screen 2dp gives 5.5,
        // which the int cast truncates to 5px.
        help01.setLineSpacing(textLineSpacing, 1.2f);
        help02.setText(this.appContext.getResources().getText(R.string.widget_help_02));
        help03.setText(this.appContext.getResources().getText(R.string.widget_help_03));
        help04.setText(this.appContext.getResources().getText(R.string.widget_help_04));
        help05.setText(this.appContext.getResources().getText(R.string.widget_help_05));
        help05.setLineSpacing(textLineSpacing, 1.2f);
        help06.setText(this.appContext.getResources().getText(R.string.widget_help_06));
        help06.setLineSpacing(textLineSpacing, 1.2f);
        help07.setText(this.appContext.getResources().getText(R.string.widget_help_07));
        help08.setText(this.appContext.getResources().getText(R.string.widget_help_08));
        help08.setLineSpacing(textLineSpacing, 1.2f);

        // Same check as when the theme was set; the toolbar, its back icon, the title and all
        // eight blocks are coloured explicitly for that mode rather than taken from the theme.
        if (CalendarHelper.helper.isNightMode(this.appContext)) {
            toolbar.setBackgroundColor(this.appContext.getResources().getColor(R.color.colorTrueBlack, null));
            toolbar.setNavigationIcon(R.drawable.left_arrow_back_white);

            title.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help01.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help02.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help03.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help04.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help05.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help06.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help07.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
            help08.setTextColor(this.appContext.getResources().getColor(R.color.colorNightText, null));
        } else {
            toolbar.setBackgroundColor(this.appContext.getResources().getColor(R.color.colorWhiteBK, null));
            toolbar.setNavigationIcon(R.drawable.left_arrow_back);

            title.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help01.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help02.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help03.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help04.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help05.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help06.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help07.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
            help08.setTextColor(this.appContext.getResources().getColor(R.color.colorBlack, null));
        }
    }


    /**
     * Called by the framework and by this class. When the configured fontScale is not exactly 1.0,
     * it returns resources from a newly built default configuration, so text sizes ignore the
     * user's font setting; for example, fontScale 1.3 yields resources with scale 1.0.
     */
    @NotNull
    @Override
    public android.content.res.Resources getResources() {
        android.content.res.Resources res = super.getResources();

        // Ignore the system font scale by falling back to a default configuration
        if (res.getConfiguration().fontScale != 1.0f) {
            // setToDefaults gives fontScale 1.0; a new configuration context is created on every
            // such call and is also stored in appContext as a side effect.
            android.content.res.Configuration configuration = new android.content.res.Configuration();
            configuration.setToDefaults();
            this.appContext = this.createConfigurationContext(configuration);
            res = this.appContext.getResources();
        }

        // With fontScale exactly 1.0 the superclass resources are returned unchanged and
        // appContext is left as it was.
        return res;
    }

}
