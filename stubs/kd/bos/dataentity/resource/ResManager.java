// Stands in for the host platform's ResManager: gives the text itself, with the args formatted in.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resId, String systemType, Object... args) {
		return String.format(text, args);
	}
}
