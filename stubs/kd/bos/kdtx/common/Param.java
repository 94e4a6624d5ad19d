// Stands in for the host platform's Param: the values that a consumer hands to the service, by name.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class Param extends HashMap<String, Object> {
}
