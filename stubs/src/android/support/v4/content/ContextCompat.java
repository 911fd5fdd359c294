/*
 * Stand-in for the one member of the Android support library's ContextCompat that the barcode
 * scanner screen (zxing-android-embedded) calls. The support library of that age is not served by
 * the package registries reached here; support-v4 r7 has no ContextCompat at all.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	/**
	 * Unlike the support library, this passes a null permission on instead of throwing.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
