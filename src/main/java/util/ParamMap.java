package util;

import java.util.HashMap;

/**
 * Parameters of a cloud function call, by name.
 */
public class ParamMap<K, V> extends HashMap<K, V> {
}
