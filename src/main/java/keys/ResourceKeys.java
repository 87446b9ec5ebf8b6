package keys;

// Languages of the lesson data: the names are the XML element and attribute names.
public enum ResourceKeys { ru, it }
