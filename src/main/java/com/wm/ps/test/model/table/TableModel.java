package com.wm.ps.test.model.table;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Ordered list of rows plus observers. Listeners are transient, so a deserialized model starts
 * with none.
 */
public abstract class TableModel implements Serializable
{
	private static final long serialVersionUID = 1L;
	/** The type for string properties which are a free-entry text value */
	public static final int stringAny = 0;
	/** The type for string properties which are a enumerated text value */
	public static final int stringEnumerated = 1;
	/** The type for string properties which are a enumerated text value or free-entry text value */
	public static final int stringAnyOrEnumerated = 2;

	private ArrayList<TableRow> rowList = new ArrayList<>();

	private transient Set<ModelListener> changeListeners = new HashSet<>();

	public ArrayList<TableRow> getRowList()
	{
		return this.rowList;
	}

	public TableRow getRow(int index)
	{
		return rowList.get(index);
	}

	public TableRow[] toArray()
	{
		TableRow[] items = new TableRow[rowList.size()];
		rowList.toArray(items);
		return items;
	}

	/**
	 * clear() notifies nobody about removed rows, while each re-added row fires itemAdded, so
	 * listeners see only additions.
	 */
	public void setRows(TableRow[] rows)
	{
		rowList.clear();
		for (int i = 0; i < rows.length; i++)
		{
			addRow(rows[i]);
		}
	}

	public void addRow(TableRow row)
	{
		this.rowList.add(row);
		// Listeners are called in HashSet order, not registration order; a listener that adds or
		// removes listeners during this loop causes ConcurrentModificationException.
		Iterator<ModelListener> it = changeListeners.iterator();
		while (it.hasNext())
		{
			it.next().itemAdded(row);
		}
	}

	public abstract TableRow createRow();
	
	/** Gets the list of columns that may not be removed. */
	public abstract int[] getRequiredColumns();

	public abstract String getColumnLabel(String columnId);

	/** Gets the list of columns IDs as strings */
	public abstract String[] getColumnNames();

	/**
	 * The description of the column
	 * 
	 * @param columnId - The column ID.
	 * @return the description text
	 */
	public abstract String getColumnDescription(String columnId);

	/**
	 * The data type for the column
	 * 
	 * @param columnId - The column ID.
	 * @return one of stringAny, stringEnumerated, stringAnyOrEnumerated
	 */
	public abstract int getColumnType(String columnId);

	/**
	 * The possible enumerated values for the column
	 * 
	 * @param columnId - The column ID.
	 * @return the set of validated strings for the column
	 */
	public abstract String[] getColumnValidValues(String columnId);

	/**
	 * Out-of-range index throws IndexOutOfBoundsException before any listener is notified.
	 */
	public void removeRow(int index)
	{
		TableRow item = this.rowList.remove(index);
		fireRowRemoved(item);
	}

	public int getListSize()
	{
		return this.rowList.size();
	}

	/**
	 * Removes the first equal row only, and fires itemRemoved only if something was actually
	 * removed.
	 */
	public void removeRow(TableRow removeItem)
	{
		if (this.rowList.remove(removeItem))
		{
			fireRowRemoved(removeItem);
		}
	}

	/**
	 * Listeners receive the new row but not the replaced one or the index.
	 */
	public void setRow(int index, TableRow row)
	{
		this.rowList.set(index, row);

		fireRowUpdated(row);
	}

	/**
	 * Index may equal the list size to append; location is passed so listeners can place the row.
	 */
	public void insertRow(int index, TableRow row)
	{
		rowList.add(index, row);

		fireRowInserted(row, index);
	}

	public void removeChangeListener(ModelListener listener)
	{
		changeListeners.remove(listener);
	}

	public void addChangeListener(ModelListener listener)
	{
		// Set semantics already ignore duplicates; a listener registers at most once.
		if (changeListeners.contains(listener))
			return;
		changeListeners.add(listener);
	}

	public void fireRowUpdated(TableRow renamedItem)
	{
		Iterator<ModelListener> it = changeListeners.iterator();
		while (it.hasNext())
			it.next().itemUpdated(renamedItem);
	}

	public void fireRowInserted(TableRow newItem, int location)
	{
		Iterator<ModelListener> it = changeListeners.iterator();
		while (it.hasNext())
			it.next().itemInserted(newItem, location);
	}

	public void fireRowRemoved(TableRow removedItem)
	{
		Iterator<ModelListener> it = changeListeners.iterator();
		while (it.hasNext())
			it.next().itemRemoved(removedItem);
	}
	
	/**
	 * Restores an empty listener set, since the transient field would otherwise be null after
	 * deserialization and every fire method would throw NullPointerException.
	 */
	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
	    in.defaultReadObject ();
	    changeListeners = new HashSet<ModelListener>();
	}	
}
