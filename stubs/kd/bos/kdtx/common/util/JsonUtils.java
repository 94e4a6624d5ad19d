// Stands in for the host platform's JsonUtils: JSON through Gson.
package kd.bos.kdtx.common.util;

import com.google.gson.Gson;

public class JsonUtils {

	public static String getParasStr(Object object) {
		return new Gson().toJson(object);
	}
}
