/*
 * Stand-in for the integration server profiler's type wm.bci.stats.ExecPathItem: a tree of
 * instructions, read from and written to the IData shape
 * {instruction: {fields..., SubInstruction: IData[] of child items}}.
 */
package wm.bci.stats;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of an instruction tree and its children.
 */
public class ExecPathItem<T extends Instruction> {
	public T element;
	public List<ExecPathItem<T>> sub_instructions = new ArrayList<>();
	private Class<T> typeArgumentClass;

	public ExecPathItem() {
	}

	@SuppressWarnings("unchecked")
	public ExecPathItem(T element) {
		this.element = element;
		this.typeArgumentClass = (Class<T>) element.getClass();
	}

	/** The class each element read by setIData is made from. */
	public void setTypeArgumentClass(Class<T> typeArgumentClass) {
		this.typeArgumentClass = typeArgumentClass;
	}

	public void addChild(T child) {
		sub_instructions.add(new ExecPathItem<>(child));
	}

	/** Reads this node and its children from the instruction shape. */
	public void setIData(IData data) {
		IData fields = IDataUtil.getIData(data.getCursor(), InstWrap.ename(IDataToken.instruction));
		try {
			element = typeArgumentClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		sub_instructions = new ArrayList<>();
		if (fields == null) {
			return;
		}
		IDataCursor cursor = fields.getCursor();
		element.flowType = text(cursor, InstToken.Type);
		element.serviceType = text(cursor, InstToken.serviceType);
		element.displayText = text(cursor, InstToken.displayText);
		element.mockType = text(cursor, InstToken.mockType);
		element.NSName = text(cursor, InstToken.NSName);
		element.packageName = text(cursor, InstToken.packageName);
		element.currentPath = text(cursor, InstToken.currentPath);
		element.visitCount = number(cursor, InstToken.visitCount);
		element.childCount = number(cursor, InstToken.childCount);
		element.visitedChildCount = number(cursor, InstToken.visitedChildCount);
		element.id = number(cursor, InstToken.ID);
		Object children = IDataUtil.get(cursor, InstWrap.ename(IDataToken.SubInstruction));
		if (children instanceof Object[]) {
			for (Object child : (Object[]) children) {
				if (child instanceof IData) {
					ExecPathItem<T> item = new ExecPathItem<>();
					item.setTypeArgumentClass(typeArgumentClass);
					item.setIData((IData) child);
					sub_instructions.add(item);
				}
			}
		}
	}

	/** @return this node and its children in the instruction shape */
	public IData getIData() {
		IData fields = element.getIData();
		if (!sub_instructions.isEmpty()) {
			IData[] children = new IData[sub_instructions.size()];
			for (int i = 0; i < children.length; i++) {
				children[i] = sub_instructions.get(i).getIData();
			}
			IDataUtil.put(fields.getCursor(), InstWrap.ename(IDataToken.SubInstruction), children);
		}
		IData data = IDataFactory.create();
		IDataUtil.put(data.getCursor(), InstWrap.ename(IDataToken.instruction), fields);
		return data;
	}

	private static String text(IDataCursor cursor, InstToken key) {
		Object value = IDataUtil.get(cursor, InstWrap.ename(key));
		return value == null ? null : value.toString();
	}

	private static Integer number(IDataCursor cursor, InstToken key) {
		Object value = IDataUtil.get(cursor, InstWrap.ename(key));
		try {
			return value == null ? null : Integer.valueOf(value.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
