/*
 * Wraps one mutable string whose edit methods each replace the held value and return this, so
 * calls can be chained, with toString giving the final text.
 */
package jp.tornelia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FString {
	private String str = null;
	public FString(String str) {
		this.str = str;
	}
	public FString()
	{
		this.str = "";
	}
	public FString append( final String str) {
		this.str += str;
		return this;
	}
	public FString substr( final int count ) {
		if (this.str.length() > count) {
			this.str = this.str.substring(0, count);
		}
		return this;
	}
	public FString substr( final int count, final String append ) {
		if (this.str.length() > count) {
			// Keeps count - 1 characters and adds the marker, so the result is count characters
			// long only for a one-character marker; "abcdef" with 4 and "…" gives "abc…".
			this.str = this.str.substring(0, count -1) + append;
		}
		return this;
	}
	public FString datef(final String format) {
		try {
			SimpleDateFormat sdf =new SimpleDateFormat(format);
			// Parses and re-formats with the same pattern; any text that fails to parse becomes
			// "----".
			this.str = sdf.format(sdf.parse(str));
		} catch(ParseException ex) {
			this.str = "----";
		}
		return this;
	}
	public FString remove( final String ...args ) {
		for(int i =0; i < args.length; i++) {
			this.str = this.str.replace(args[i], "");
		}
		return this;
	}
	public String toString() {
		return this.str;
	}
}
