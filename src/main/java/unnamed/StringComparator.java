package unnamed;

/**
 * Comparator for String objects.
 * 
 */
public final class StringComparator implements ObjectComparator {
	/**
	 * Case-sensitive; null or non-String arguments throw at runtime.
	 */
	public final int compare(Object o1, Object o2) {
		/* 
		 * Note: this is case sensitive.
		 */
		return ((String) o1).compareTo((String) o2);
	}
}
