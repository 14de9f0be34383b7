/*
 * Page for choosing the app language as a radio list: row 0 is the system language, followed by a
 * fixed set of language codes sorted by their names written in their own language. A click writes
 * or removes the LANGUAGE setting at once and moves the radio mark; on back, if the checked
 * language differs from the one read at construction, the user is asked whether to restart. A null
 * language stands for the system default throughout.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.Command;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

class LanguagePage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemClickListener {
    /**
     * Codes are either two letters or two letters, an underscore and a region, the only two shapes
     * getLanguageName splits.
     */
    private final String[] mLanguages = {"en", "ar", "be", "bg", "ca", "cs", "da", "de", "el", "es", "fi", "fr", "hr", "hu", "it",
            "ja", "ko", "lt", "lv", "nb", "nl", "pl", "pt", "pt_BR", "ro", "ru", "sk", "sl", "sv", "tr", "uk", "zh_CN", "zh_TW"};
    private final ListView mListView;
    private DataSetObserver mObserver = null;
    private String mCheckedLanguage;
    private final String mCurrentLanguage;

    LanguagePage(GameActivity activity) {
        super(activity, R.layout.list_page, R.string.language, R.drawable.icon_translate);

        // Sorted in place by display name, so row positions follow the sorted order rather than
        // the order written above.
        Arrays.sort(mLanguages, new Comparator<String>() {
            @Override
            public int compare(String lang1, String lang2) {
                return getLanguageName(lang1).compareTo(getLanguageName(lang2));
            }
        });

        // Both start from the stored setting, null when none is stored; mCurrentLanguage stays
        // fixed for the check in onBackKey while mCheckedLanguage follows clicks.
        mCheckedLanguage = mCurrentLanguage = activity.settings.getString(Settings.LANGUAGE);

        final View view = getPageView();
        mListView = view.findViewById(R.id.ListPage_List);
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        // Redraws rows so text colors and radio images pick up the new theme.
        mListView.invalidateViews();
    }

    @Override
    public int getCount() {
        // One extra row for the system language at index 0; every row i above 0 maps to
        // mLanguages[i - 1].
        return mLanguages.length + 1;
    }

    @Override
    public Object getItem(int i) {
        return i > 0 ? mLanguages[i - 1] : null;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.options_item_flag, null);

        // The shared flag item layout has a second line that this list does not use.
        TextView text = convertView.findViewById(R.id.OptionsItem_SecondName);
        if (text != null)
            text.setVisibility(View.GONE);

        UiTheme uiTheme = activity.getUiTheme();

        TextView textView = convertView.findViewById(R.id.OptionsItem_Name);
        if (textView != null) {
            textView.setTextColor(uiTheme.getTextColor());
            // The range check keeps positions outside the list from indexing the array; such a row
            // keeps whatever text it had.
            if (index == 0)
                textView.setText(R.string.system_language);
            else if (index > 0 && index <= mLanguages.length)
                textView.setText(getLanguageName(mLanguages[index - 1]));
        }

        ImageView flag = convertView.findViewById(R.id.OptionsItem_Flag);
        if (flag != null) {
            boolean select = false;
            // The system row is checked only when nothing is stored; a language row is checked
            // when its code equals the checked one.
            if (index == 0) {
                if (mCheckedLanguage == null)
                    select = true;
            } else if (index > 0 && index <= mLanguages.length)
                select = (mCheckedLanguage != null) && mCheckedLanguage.equals(mLanguages[index - 1]);

            flag.setImageDrawable(uiTheme.getRadioButtonImage(activity, select));
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // The setting is saved immediately, but the change is only offered for restart in
        // onBackKey.
        if (index == 0) {
            mCheckedLanguage = null;
            activity.settings.remove(Settings.LANGUAGE);
        } else if (index > 0 && index <= mLanguages.length) {
            mCheckedLanguage = mLanguages[index - 1];
            activity.settings.setString(Settings.LANGUAGE, mCheckedLanguage);
        }

        mListView.invalidateViews();
    }

    private static String getLanguageName(String language) {
        Locale locale;
        // For "pt_BR" the length is 5, so lang is "pt" and the country starts at index 3, skipping
        // the underscore, giving "BR"; a two-letter code like "de" becomes a locale with no
        // country.
        if (language.length() > 2) {
            String lang = language.substring(0, 2);
            String country = language.substring(3);
            locale = new Locale(lang, country);
        } else
            locale = new Locale(language);

        // Named in its own locale, so each language appears as its speakers write it.
        return locale.getDisplayName(locale);
    }

    @Override
    public Command[] getMenu() {
        return OptionsMainPage.getOptionsPageMenu(activity);
    }

    @Override
    public boolean onBackKey() {
        // Null-aware comparison: starting at null and checking "fr" asks, and starting at "fr" and
        // checking the system row also asks because equals(null) is false; the restart happens
        // only on the positive button.
        if (((mCurrentLanguage == null) && (mCheckedLanguage != null)) ||
                ((mCurrentLanguage != null) && !mCurrentLanguage.equals(mCheckedLanguage)))
        Dialog.showQuestion(activity, R.string.change_language, new Dialog.OnButtonClickListener() {
            @Override
            public void onDialogButtonClicked(int button) {
                if (button == Dialog.POSITIVE_BUTTON)
                    activity.restart();
            }
        });

        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Keeps only the latest observer; nothing in this class notifies it.
        mObserver = dataSetObserver;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        if (mObserver == dataSetObserver)
            mObserver = null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
