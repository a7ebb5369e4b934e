/*
 * Stand-in for the integration server profiler's type wm.bci.stats.Instruction: one node of a
 * coverage tree or execution path.
 */
package wm.bci.stats;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.Serializable;

/**
 * One profiled instruction: a flow step, a service or a package, with its visit counts.
 */
public class Instruction implements Serializable {
	private static final long serialVersionUID = 1L;

	public String flowType;
	public String serviceType;
	public String displayText;
	public String mockType;
	public String NSName;
	public String packageName;
	public String currentPath;
	public Integer visitCount;
	public Integer childCount;
	public Integer visitedChildCount;
	public Integer id;

	public Instruction setID(int id) {
		this.id = id;
		return this;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	/** Sets the instruction's NSName ("folder:node"). */
	public void setServiceName(String serviceName) {
		this.NSName = serviceName;
	}

	/** @return each non-null field under its InstToken name */
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		Object[][] fields = { { InstToken.Type, flowType }, { InstToken.serviceType, serviceType },
				{ InstToken.displayText, displayText }, { InstToken.mockType, mockType }, { InstToken.NSName, NSName },
				{ InstToken.packageName, packageName }, { InstToken.currentPath, currentPath },
				{ InstToken.visitCount, visitCount }, { InstToken.childCount, childCount },
				{ InstToken.visitedChildCount, visitedChildCount }, { InstToken.ID, id } };
		for (Object[] field : fields) {
			if (field[1] != null) {
				IDataUtil.put(cursor, InstWrap.ename((InstToken) field[0]), field[1]);
			}
		}
		return data;
	}

	/** @return a Ghost root with zero counts, standing for a path that was never recorded */
	public static Instruction ghostPlaceHolder() {
		Instruction ghost = new Instruction();
		ghost.flowType = InstWrap.ename(InstToken.Ghost);
		ghost.visitCount = 0;
		ghost.childCount = 0;
		ghost.visitedChildCount = 0;
		return ghost;
	}
}
