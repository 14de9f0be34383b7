/*
 * Holds one built-in game read from the games_list record stream, and reaches its data in the
 * games_data raw resource. The constructor reads a fixed 11-byte record giving the name string,
 * the play type, the offset of the game's data and the sizes of its three consecutive blocks:
 * rules, demo and help. getStack reopens the resource for each request and slices one block into a
 * BitStack, which the play, demo, purpose and rules-text methods decode. Type picks the GamePlay
 * class, and bits 8 to 11 of the ID give the group number.
 */
package com.telsafen.android.select;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.util.Log;

import com.telsafen.android.solitairelib.R;
import com.telsafen.android.solitaires.BitStack;
import com.telsafen.android.solitaires.Demo;
import com.telsafen.android.solitaires.DemoPage;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.GamePlay_Type1;
import com.telsafen.android.solitaires.GamePlay_Type2;
import com.telsafen.android.solitaires.PlayPage;
import com.telsafen.android.ui.BaseGameActivity;
import com.telsafen.android.ui.RulesTextBuilder;

import java.io.IOException;
import java.io.InputStream;

public final class BuiltinGameInfo extends GameListElement {	
	public final int Type;
	
	private final int Position;
	private final int RuleSize;
	private final int DemoSize;
	private final int HelpSize;
	private final int mId;
	private final String mName;

	private int mCustomization = 0;

	BuiltinGameInfo(Resources resources, InputStream is, int id) throws IOException {
		mId = id;
		// Fields must be read in record order; string IDs are stored as offsets from rules000.
		final int nameId = readWord(is);

		mName = resources.getString(R.string.rules000 + nameId);
		// Only the low two bits are kept, so Type is 0 to 3.
		Type = is.read() & 3;
		Position = readDword(is);
		RuleSize = readWord(is);	
		DemoSize = readWord(is);
		HelpSize = readWord(is);	
	}
	
	/**
	 * Reads four bytes, low byte first; bytes 0x10, 0, 0, 0 give 16.
	 */
	private int readDword(InputStream is) throws IOException {
	    return (is.read() & 0xFF)
	        | (is.read() & 0xFF) << 8
	        | (is.read() & 0xFF) << 16
	        | (is.read() << 24);
	}

	/**
	 * Reads two bytes, low byte first: 0x34 then 0x12 give 0x1234.
	 */
	private int readWord(InputStream is) throws IOException {
	    return (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
	}
	
	@Override
	public boolean isCarpetType() {
		// Group 3 comes from an ID such as 0x0305.
		return getGroupNumber() == 3;
	}

	@Override
	public boolean isPyramidType() {
		return getGroupNumber() == 9;
	}
	
	@Override
	public boolean isCustomizable() {
		return true;
	}

	@Override
	public boolean hasDemo(BaseGameActivity activity) {
		return true;
	}

	@Override
	public GamePlay createGamePlay(PlayPage page)  {
		try {
			if (Type == 0)
				return new GamePlay_Type0(page, this);
		
			if (Type == 1)
				return new GamePlay_Type1(page, this);

			if (Type == 2)
				return new GamePlay_Type2(page, this);
		}
		catch (IOException e) {
			e.printStackTrace();		
		}
		
		// Reached for Type 3 or when a constructor throws IOException, so callers get null.
		return null;
	}
	
	@Override
	public Demo createDemo(DemoPage page) {
		try {
			return new Demo(page, this);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public String getPurpose(BaseGameActivity activity) {
		try {
			// The help block follows the rules and demo blocks, so its offset is Position +
			// RuleSize + DemoSize; its first field is the purpose string ID.
			BitStack stack = getStack(activity, Position + RuleSize + DemoSize, HelpSize);
			int id = stack.getInt(8, 12);
			return activity.getString(R.string.rules000 + id);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	private static BitStack getStack(Context context, int position, int size) throws IOException {
		try (InputStream is = context.getResources().openRawResource(R.raw.games_data)) {
			// A short skip or read is only logged; the BitStack is still built from the array as
			// it was filled.
			if (is.skip(position) != position)
				Log.e("BuiltinGameInfo", "getStack(pos: " + position + ", size: " + size + ") error: Unexpected end of file");

			byte[] data = new byte[size];
			if (is.read(data) != size)
				Log.e("BuiltinGameInfo", "getStack(pos: " + position + ", size: " + size + ") error: Unexpected end of file");

			return new BitStack(data);
		}
	}

	public BitStack getRuleStack(Context context) throws IOException {
		return getStack(context, Position, RuleSize);
	}

	public BitStack getDemoStack(Context context) throws IOException {
		return getStack(context, Position + RuleSize, DemoSize);
	}
	
	@Override	
	public Spanned getRulesText(BaseGameActivity activity) {
		BitStack stack;
		try {
			stack = getStack(activity, Position + RuleSize + DemoSize, HelpSize);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// The purpose ID opens the help block and has to be consumed before the section count can
		// be read.
		stack.getInt(8, 12);  //Skip the purpose string ID

		RulesTextBuilder builder = new RulesTextBuilder(activity);
		// Each section is a box flag, a title ID, an extra ID only when the flag is set, then a
		// count of item IDs; the reads must follow this order.
		int count = stack.getIntF(3, 8);
		for (int i = 0; i < count; i++) {
			boolean box = stack.getFlag();
			int id = R.string.rules000 + stack.getInt(8, 12);
            if (box)
            	builder.startSection(id, R.string.rules000 + stack.getInt(8, 12));
            else 
            	builder.startSection(id);

    		int size = stack.getIntF(3, 8);
    		for (int j = 0; j < size; j++) {  
    			builder.addItem(R.string.rules000 + stack.getInt(8, 12));
    		}
    		
    	    builder.endSection();
		}	
		
		return builder.getText();
	}

	private int getGroupNumber() {
		// Takes bits 8 to 11 of the ID: 0x0905 gives 9.
		return ((mId >> 8) & 0xF);
	}

	@Override
	public int getID() {
		return mId;
	}

	@Override
	public String getAuthor(BaseGameActivity activity) {
		// Built-in games have no author or comment; the list adapter asks for an author only for
		// catalog custom IDs.
		return null;
	}

	@Override
	public String getComment(BaseGameActivity activity) {
		return null;
	}

	@Override
	public int getCustomization() {
		return mCustomization;
	}

	@Override
	public void setCustomization(int mask) {
		// The mask lives only in this object and starts at 0.
		mCustomization = mask;
	}
	
	@Override
	public String getName() {
		return mName;
	}

}
