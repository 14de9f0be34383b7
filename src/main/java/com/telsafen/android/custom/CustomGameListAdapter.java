/*
 * Shows a custom game's editable properties in a ListView and edits them when a row is tapped. The
 * first three rows are the fixed text properties (name, author, comment). The rows after them come
 * from the fields list, which game.getAvailableFields fills. Each row uses one of three layouts: a
 * plain item, a checkbox flag, or a disabled header for a field with no name. A text row opens an
 * edit box, a flag row toggles, a custom field edits itself, and any other field opens a
 * single-choice list from its min to its max. Every change ends in rebuildFieldList, which fetches
 * the fields again and redraws the rows.
 */
package com.telsafen.android.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;
import com.telsafen.android.ui.UiTheme;

import java.util.Vector;

class CustomGameListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * The length of this array is also the count of leading fixed rows. Position 0 is the name, 1
	 * the author and 2 the comment, matching the switches in getValueText and editText.
	 */
	private static final int[] TEXT_TITLES = {R.string.editor_game_name, R.string.editor_author, R.string.editor_comment};
	/**
	 * Indexed by the view-type constants below, so the entries must stay in the order ITEM, FLAG,
	 * TITLE.
	 */
	private static final int[] LAYOUTS = {R.layout.options_item, R.layout.options_item_flag, R.layout.list_letter};
	private static final int ITEM = 0;
	private static final int FLAG = 1;
	private static final int TITLE = 2;

	final GameActivity activity;
	final CustomGame game;
	private final Vector<EditorField> fields = new Vector<>();

	CustomGameListAdapter(GameActivity activity, ListView listView, CustomGame game) {
		this.activity = activity;
		this.game = game;
		// The fields are filled before the adapter is attached, so getCount is already correct on
		// the first layout.
		game.getAvailableFields(fields);

		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
	}

	void rebuildFieldList() {
		game.getAvailableFields(fields);
		notifyDataSetChanged();
	}

	private EditorField getField(int position) {
		// Positions below TEXT_TITLES.length are the fixed rows and give null. Position 5, for
		// example, maps to fields.get(2).
		return (position < TEXT_TITLES.length) ? null : fields.get(position - TEXT_TITLES.length);
	}

	private String getTitle(int position) {
		EditorField field = getField(position);
		if (field == null)
			return activity.getString(TEXT_TITLES[position]);

		String title = field.getTitle();
		// A title string on the field wins; otherwise its title resource id is resolved.
		return (title != null) ? title : activity.getString(field.getTitleId());
	}

	private String getValueText(int position) {
		EditorField field = getField(position);
		if (field == null) {
			switch (position) {
				case 0:
					return game.getName();
				case 1:
					return game.getAuthor();
				default:
					return game.getComment();
			}
		}

		// Custom fields format their own value.
		if (field.isCustom())
			return field.getValueText();

		// A field with value titles shows the string resource for its current value. A title id of
		// 0 gives "", which hides the second line in getView.
		if (field.getValueTitles() != null) {
			int title = field.getValueTitle();
			return (title != 0) ? activity.getString(title) : "";
		}

		return Integer.toString(field.getValue());
	}

	@Override
	public int getCount() {
		return TEXT_TITLES.length + fields.size();
	}

	@Override
	public Object getItem(int position) {
		return getField(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUTS.length;
	}

	@Override
	public int getItemViewType(int position) {
		EditorField field = getField(position);
		// Fixed text rows are always plain items.
		if (field == null)
			return ITEM;
		// A field with no name is drawn as a section header.
		if (field.getName() == null)
			return TITLE;
		return field.isBoolField() ? FLAG : ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are not clickable.
		return getItemViewType(position) != TITLE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// A recycled view is only handed back for the same view type, so the inflated layout
		// already matches LAYOUTS[type].
		if (convertView == null)
			convertView = LayoutInflater.from(activity).inflate(LAYOUTS[type], null);

		UiTheme theme = activity.getUiTheme();
		if (type == TITLE) {
			convertView.setBackgroundColor(theme.getListHeaderBackgroundColor());
			TextView text = convertView.findViewById(R.id.ListLetter_Text);
			if (text != null) {
				text.setText(getTitle(position));
				text.setTextColor(theme.getListHeaderTextColor());
			}
			return convertView;
		}

		int textColor = theme.getTextColor();
		TextView name = convertView.findViewById(R.id.OptionsItem_Name);
		if (name != null) {
			name.setText(getTitle(position));
			name.setTextColor(textColor);
		}

		// Flag rows show their state through the checkbox image, so they get no value text and the
		// second line is hidden.
		String value = (type == FLAG) ? "" : getValueText(position);
		TextView secondName = convertView.findViewById(R.id.OptionsItem_SecondName);
		if (secondName != null) {
			secondName.setText(value);
			secondName.setTextColor(textColor);
			secondName.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
		}

		// The same image slot is the checkbox on flag rows and an icon that is hidden on item
		// rows.
		ImageView image = convertView.findViewById((type == FLAG) ? R.id.OptionsItem_Flag : R.id.OptionsItem_Icon);
		if (image != null) {
			if (type == FLAG)
				image.setImageDrawable(theme.getCheckboxImage(activity, getField(position).getBoolValue()));
			else
				image.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final EditorField field = getField(position);
		if (field == null)
			editText(position);
		else if (field.isCustom())
			field.editCustomValue(this);
		else if (field.isBoolField()) {
			// Boolean fields store 1 or 0, so the value is set to the opposite of the current
			// state.
			field.setValue(field.getBoolValue() ? 0 : 1);
			rebuildFieldList();
		} else {
			final int[] titles = field.getValueTitles();
			final int min = field.getMin();
			// There is one entry per value from min to max inclusive. With min 1 and max 4 this
			// gives four entries, "1" to "4", unless titles[i] labels value min + i.
			CharSequence[] items = new CharSequence[field.getMax() - min + 1];
			for (int i = 0; i < items.length; i++)
				items[i] = (titles != null) ? activity.getString(titles[i]) : Integer.toString(min + i);

			// The current value is preselected by its offset from min: value 3 with min 1 selects
			// index 2. The chosen index is mapped back by adding min.
			Dialog.showSingleChoiceItems(activity, getTitle(position), items, field.getValue() - min, item -> {
				field.setValue(min + item);
				rebuildFieldList();
			});
		}
	}

	private void editText(final int position) {
		final EditText edit = new EditText(activity);
		edit.setText(getValueText(position));

		// Only the positive button applies the text. Position 0 sets the name, 1 the author, and
		// any later position the comment.
		Dialog.showViewWithOkCancel(activity, TEXT_TITLES[position], edit, button -> {
			if (button != Dialog.POSITIVE_BUTTON)
				return;

			String text = edit.getText().toString();
			switch (position) {
				case 0:
					game.setName(text);
					break;
				case 1:
					game.setAuthor(text);
					break;
				default:
					game.setComment(text);
					break;
			}
			rebuildFieldList();
		});
	}
}
