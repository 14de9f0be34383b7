/*
 * Supplies the content of a color-picker dialog: a grid of 16 saved colors, four channel sliders
 * and their numeric readouts. Saved colors are read from settings as semicolon-separated ints over
 * a default palette, and the start color is moved in front if it is absent. Grid taps and slider
 * drags both go through setCurrentColor, but only slider drags report live to the listener. OK
 * saves the palette with the chosen color in front and reports it if it changed. Any other button
 * reports the start color back, so a caller that applied live values can revert. Instances are
 * created only through show.
 */
package com.telsafen.android.ui.options;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telsafen.android.settings.Settings;
import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

import java.util.Locale;
import java.util.Scanner;

class ColorSelection implements ListAdapter, Dialog.OnButtonClickListener, AdapterView.OnItemClickListener, ColorComponentView.OnColorListener {

    private static final String USER_COLORS_KEY = "USER_COLORS";

    private static final int[] COMPONENT_VIEW_ID = {R.id.ColorSelect_RedComponent, R.id.ColorSelect_GreenComponent,
            R.id.ColorSelect_BlueComponent, R.id.ColorSelect_AlphaComponent};


    public interface Listener {
        void onColorChanged(int key, int color);
    }

    private final GameActivity activity;
    private final Listener listener;
    private final int startColor;
    private final int key;
    private int mColor;
    /**
     * The palette has a fixed length of 16, which getCount and the grid rely on.
     */
    private final int[] userColors = new int[16];
    private final View rootView;

    private ColorSelection(GameActivity activity, int key, int startColor, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.key = key;
        this.startColor = startColor;
        mColor = startColor;

        int[] def = {0xFF000000, 0xFF444444, 0xFF888888, 0xFFCCCCCC, 0xFFFFFFFF, 0xFF33B5E5,
                0xFF00FFFF, 0xFF800000, 0xFFFF0000, 0xFF008000, 0xFF00FF00, 0xFF000080, 0xFF0000FF, 0xFF808000, 0xFFFFFF00, 0xFFFF00FF};

        // The defaults are copied first, so a short or partly invalid saved list keeps the
        // defaults in the slots it does not reach.
        System.arraycopy(def, 0, userColors, 0, 16);

        String value = (new Settings(activity)).getString(USER_COLORS_KEY, null);

        if (value != null) {
            int pos = 0;
            Scanner scanner = new Scanner(value);
            scanner.useDelimiter(";");
            // Parsed values fill the slots in order. An entry that fails to parse is logged and
            // skipped without advancing pos, so later entries move up. Anything past 16 entries is
            // ignored.
            while (scanner.hasNext() && (pos < userColors.length)) {
                try {
                    userColors[pos] = Integer.parseInt(scanner.next());
                    pos++;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        addUserColor(startColor);

        LayoutInflater inflater = LayoutInflater.from(activity);
        rootView = inflater.inflate(R.layout.color_select, null);

        GridView colorGrid = rootView.findViewById(R.id.ColorSelect_ColorGrid);
        if (colorGrid != null) {
            colorGrid.setAdapter(this);
            colorGrid.setOnItemClickListener(this);
        }

        setCurrentColor(startColor);

        // Each slider's init sets its channel and color, here to startColor, matching what
        // setCurrentColor just applied.
        for (int i = 0; i < 4; i++) {
            ColorComponentView view = rootView.findViewById(COMPONENT_VIEW_ID[i]);
            view.init(i, startColor, this);
        }

        int textColor = activity.getUiTheme().getTextColor();
        int[] ids = {R.id.ColorSelect_RedText, R.id.ColorSelect_GreenText, R.id.ColorSelect_BlueText,
                R.id.ColorSelect_AlphaText};
        for (int id : ids) {
            TextView text = rootView.findViewById(id);
            if (text != null)
                text.setTextColor(textColor);
        }
    }

    /**
     * Does nothing if the color is already in the palette. Otherwise it shifts every entry right
     * by one, drops the last and puts the color first. For example, [a, b, …, p] plus x becomes
     * [x, a, …, o].
     */
    private void addUserColor(int color) {
        for (int c : userColors) {
            if (color == c)
                return; //Color was found in user colors
        }

        //Insert new color
        System.arraycopy(userColors, 0, userColors, 1, userColors.length - 1);
        userColors[0] = color;
    }

    public static void show(GameActivity activity, int key, int color, Listener listener) {
        ColorSelection select = new ColorSelection(activity, key, color, listener);
        Dialog.showViewWithOkCancel(activity, -1, select.rootView, select);
    }

    @Override
    public void onDialogButtonClicked(int buttonId) {
        if (buttonId == Dialog.POSITIVE_BUTTON) {
            addUserColor(mColor);
            StringBuilder value = new StringBuilder();
            // Each color is written as a signed decimal int followed by ';', which the constructor
            // parses back. For example, 0xFF000000 is written as "-16777216;".
            for (int c : userColors) {
                value.append(c);
                value.append(';');
            }
            activity.settings.setString(USER_COLORS_KEY, value.toString());
            // On OK, the listener is told only when the color differs from the starting one.
            if ((listener != null) && (startColor != mColor))
                listener.onColorChanged(key, mColor);
        } else if (listener != null) {
            // For any button other than OK, the start color is reported, undoing the live values
            // already sent from onColorChanged.
            listener.onColorChanged(key, startColor);
        }
    }

    @Override
    public int getCount() {
        return userColors.length;
    }

    @Override
    public Object getItem(int i) {
        // No item objects are used; getView reads userColors directly.
        return null;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the cell view when the grid supplies one, and inflates a new cell only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.color_sample, null);
        }

        View sample = convertView.findViewById(R.id.ColorSample_Color);
        if (sample != null)
            sample.setBackgroundColor(userColors[position]);
        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Observers are not kept. Palette changes appear only through invalidateViews in
     * updateGridView.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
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
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // A grid tap updates the sliders and texts but does not notify the listener.
        setCurrentColor(userColors[pos]);
    }

    private void updateGridView() {
        GridView colorGrid = rootView.findViewById(R.id.ColorSelect_ColorGrid);
        if (colorGrid != null)
            colorGrid.invalidateViews();
    }

    private String componentToString(int value) {
        Locale locale = Locale.getDefault();
        // The channel is shown as a fraction with two decimals in the default locale. For example,
        // 128 gives "0.50", and some locales use a comma.
        float f = (float) value / 255f;
        return String.format(locale, "%.2f", f);
    }

    private void setCurrentColor(int color) {
        mColor = color;
        // Every slider receives the full color, and each one reads its own channel from it.
        for (int id : COMPONENT_VIEW_ID) {
            ColorComponentView view = rootView.findViewById(id);
            view.setColor(color);
        }

        TextView text = rootView.findViewById(R.id.ColorSelect_RedText);
        if (text != null)
            text.setText(componentToString(Color.red(color)));

        text = rootView.findViewById(R.id.ColorSelect_GreenText);
        if (text != null)
            text.setText(componentToString(Color.green(color)));

        text = rootView.findViewById(R.id.ColorSelect_BlueText);
        if (text != null)
            text.setText(componentToString(Color.blue(color)));

        text = rootView.findViewById(R.id.ColorSelect_AlphaText);
        if (text != null)
            text.setText(componentToString(Color.alpha(color)));
    }

    @Override
    public void onColorChanged(int color) {
        setCurrentColor(color);
        updateGridView();
        if (listener != null)
            listener.onColorChanged(key, color);
    }
}
