/*
 * Declares objects that hold a list and an item count and can report when they are full.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public interface Container {

	void setList(ArrayList list);

	boolean isFull();

	int getCount();

	void setCount(int value);

	List getList();

}
