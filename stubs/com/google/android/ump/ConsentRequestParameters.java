// Stand-in for Google's User Messaging Platform (UMP consent SDK), which no registry serves here: consent is not required, so ads may be requested and no form is shown.
package com.google.android.ump;

public class ConsentRequestParameters {

	public static class Builder {
		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
