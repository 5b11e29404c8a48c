/**
 * Growable object list that reuses emptied slots: add fills the highest-index null slot, or else
 * appends and grows the array by one element.
 */
public class ObjectList
{
	public int size;
	private Object[] elements = new Object[1];

	public ObjectList()
	{
		elements[0] = null;
		size = 0;
	}

	public final void add(Object obj)
	{
		int i = elements.length;
		boolean added = false;
		while (--i >= 0)
		{
			if (elements[i] == null)
			{
				elements[i] = obj;
				if (i >= size)
					size++;
				added = true;
				break;
			}
		}
		if (!added)
		{
			if (size == elements.length)
			{
				Object[] temp = new Object[elements.length + 1];
				System.arraycopy(elements, 0, temp, 0, elements.length);
				elements = temp;
				temp = null;
			}
			elements[size] = obj;
			size++;
		}
	}

	public final Object get(int index)
	{
		return elements[index];
	}

	public final int size()
	{
		return size;
	}

	/**
	 * The slot becomes null but size stays the same; the next add refills it, and until then get
	 * returns null for it.
	 */
	public final void removeAt(int index)
	{
		elements[index] = null;
	}

	public final void clear()
	{
		if (elements == null)
			return;

		for (int i = 0; i < elements.length; i++)
			elements[i] = null;

		elements = new Object[1];
		size = 0;
	}
}
