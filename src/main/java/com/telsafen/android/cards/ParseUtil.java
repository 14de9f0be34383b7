/*
 * ParseUtil turns a colour string into a packed ARGB int, or throws ManifestParseException. A
 * string of six or eight hex digits is read directly, and anything else is read as three or four
 * comma-separated components.
 */
package com.telsafen.android.cards;

import java.util.Locale;
import java.util.Scanner;

public final class ParseUtil {
	
	private static int parseFloatColorComponent(String str) throws ManifestParseException {
		// A decimal point is required, so a bare "1" is rejected in float mode.
		if (str.indexOf('.') < 0)
			throw new ManifestParseException();
		
		try {
			float value = Float.parseFloat(str);
			if ((value < 0) || (value > 1))
				throw new ManifestParseException();
			
			// Truncation scales the value to 0 to 255, so 0.5 gives 127.
			return (int)(value * 255);
		} catch (NumberFormatException e) {
			throw new ManifestParseException();
		}
	}
	
	private static int parseIntColorComponent(String str) throws ManifestParseException {
		try {
			int value = Integer.parseInt(str);
			if ((value < 0) || (value > 255))
				throw new ManifestParseException();

			return value;
		} catch (NumberFormatException e) {
			throw new ManifestParseException();
		}
	}
	
	public static int parseColor(String str) throws ManifestParseException {
		
		str = str.trim();
		String s = str.toUpperCase(Locale.getDefault());
		
		int n = s.length();
		// Only these lengths go down the hex path; "100,20" is also six characters, but its comma
		// fails the hex test and it falls through to component parsing.
		if ((n == 6) || (n == 8)) {
			boolean hex = true;
			
			for (int i = 0; (i < n) && hex; i++) {
				char c = s.charAt(i);
				hex = ((c >= '0') && (c <= '9')) ||
					  ((c >= 'A') && (c <= 'F'));
			}
			
			if (hex) {
				// parsed as long so that an alpha of 0x80 or more does not overflow
				int color = (int) Long.parseLong(s, 16);

				// Six digits have no alpha, so they are made opaque: "FF0000" gives 0xFFFF0000.
				if (n == 6)
					color |= 0xFF000000;

				return color;
			}
		}
		
		Scanner scanner = new Scanner(s);
		scanner.useDelimiter(",");
		if (!scanner.hasNext())
			throw new ManifestParseException();
		
		s = scanner.next().trim();
		
		final int []c = new int[4];
		n = 0;
		// The first component fixes the mode for all of them, so mixing forms fails: an integer
		// rejects the float parser, and "0.5" fails Integer.parseInt.
		if (s.indexOf('.') >= 0) {
			c[n++] = parseFloatColorComponent(s);
			
			while ((n < 4) && scanner.hasNext()) 
				c[n++] = parseFloatColorComponent(scanner.next().trim());

		} else {
			c[n++] = parseIntColorComponent(s);
			
			while ((n < 4) && scanner.hasNext()) 
				c[n++] = parseIntColorComponent(scanner.next().trim());
		}

		// At most four components are read, so a fifth leaves the scanner with more input and is
		// rejected, as are fewer than three.
		if (scanner.hasNext() || (n < 3))
			throw new ManifestParseException();
		
		int color = 0;
		// With four components the first is alpha, so "128,255,0,0" gives 0x80FF0000.
		if (n == 3)
			color = 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2];
		else
			color = (c[0] << 24) | (c[1] << 16) | (c[2] << 8) | c[3]; 
				
		return color;
	}
}
