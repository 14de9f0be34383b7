package com.telsafen.android.ui;

import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Utils;

class AboutPage extends BaseActivityPage {

    AboutPage(GameActivity activity) {
        super(activity, R.layout.about_view, R.string.about);
        TextView text = (TextView) findViewById(R.id.About_Text);

        StringBuilder buffer = new StringBuilder("<h1>");
        buffer.append(Utils.getAppName(activity));
        buffer.append("</h1><p>");
        buffer.append(activity.getString(R.string.version_text));
        buffer.append(' ');
        buffer.append(Utils.getAppVersion(activity));
        buffer.append("<br /><br /><br />\u00A9 ");
        // The starting-year prefix is added only when Utils.is250Plus returns true; otherwise only
        // the current year is shown.
        if (Utils.is250Plus(activity))
            buffer.append("2010-");
        buffer.append(Utils.getCurrentYear());
        buffer.append(", ");
        buffer.append(activity.getDeveloper());

        buffer.append("</p><p>");
        buffer.append(activity.getHomePage());
        buffer.append("</p><p>");
        buffer.append(activity.getSupportEMail());
        buffer.append("</p>");

        // The translators string is trimmed, so a blank or whitespace-only string leaves out the
        // whole translation paragraph.
        String translation = activity.getString(R.string.translators).trim();
        if (translation.length() > 0) {
            buffer.append("<p><br /><br />");
            buffer.append(activity.getString(R.string.translation));
            buffer.append(": ");
            buffer.append(translation);
            buffer.append("</p>");
        }

        if (activity.isPremium()) {
            buffer.append("<p><br /><br />");
            buffer.append(activity.getString(R.string.no_ads));
            buffer.append("<br />");

            String purchaseDetails = activity.getPurchaseDetails();
            // A null purchase detail leaves just the no-ads line in the premium paragraph.
            if (purchaseDetails != null)
                buffer.append(purchaseDetails);

            buffer.append("</p>");
        }

        // API 24 and above use the flags overload of Html.fromHtml; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            text.setText(Html.fromHtml(buffer.toString(), Html.FROM_HTML_MODE_LEGACY));
        else
            text.setText(Html.fromHtml(buffer.toString()));

        text.setTextColor(activity.getUiTheme().getTextColor());
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        TextView text = (TextView) findViewById(R.id.About_Text);
        // The constructor sets the colour only once, so a theme change needs it set again here.
        text.setTextColor(activity.getUiTheme().getTextColor());
    }
}
