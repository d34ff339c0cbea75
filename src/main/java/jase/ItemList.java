/*
 * Holds a name, an integer index and an ordered list of items, and converts that list to and from
 * a string whose items are separated by a comma and a space.
 */
package jase;

import java.util.Vector;

public final class ItemList {
	private final Vector items;
	private String name;
	private int index;
	
	public ItemList(String name, int index) {
		items = new Vector();
		
		this.name = name;
		this.index = index;
	}
	
	public final void add(Object o) {
		items.addElement(o);
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String joinItems() {
		int num = items.size();
		StringBuffer result = new StringBuffer();
		
		for (int i = 0; i < num; i++) {
			if (i > 0) result.append(", ");
			
			result.append(items.elementAt(i));
		}
		
		return result.toString();
	}
	
	public final String[] toArray() {
		int num = items.size();
		String[] result = new String[num];
		// copyInto needs every item to be a String, otherwise it throws ArrayStoreException.
		items.copyInto(result);
		return result;
	}
	
	public final void setIndex(int k) {
		index = k;
	}
	
	public final void setName(String name) {
		this.name = name;
	}
	
	// Splits a ", "-separated list
	public final void splitItems(String text) {
		// Earlier items are cleared first, so a split replaces the list rather than extending it.
		items.removeAllElements();
		
		// The trailing comma makes the last item end like the others; e.g. "a, b" becomes "a, b,"
		// with commas at 1 and 4, giving "a", then from skips comma and space to 3, giving "b".
		text = new StringBuffer().append(text).append(",").toString();
		int len = text.length();
		int from = 0;
		
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			
			if (c == ',') {
				items.addElement(text.substring(from, i));
				from = i + 2;
			}
		}
	}
}
