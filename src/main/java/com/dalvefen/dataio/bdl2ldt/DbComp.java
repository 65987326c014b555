/*
 * A named component that can be cloned and renamed into a copy name ending in "~N", with the whole
 * name kept within a given maximum length.
 */
package com.dalvefen.dataio.bdl2ldt;

public class DbComp implements Cloneable {

	private String name;

	public DbComp() {

	}

	public DbComp(String name) {
		setName(name);
	}

	@Override
	public DbComp clone() {
		DbComp newComp = new DbComp();
		// Names that are null or empty are not copied, so the clone keeps a null name in that
		// case.
		copyInto(newComp);
		return newComp;
	}

	protected void copyInto(DbComp newComp) {
		String name = getName();
		if (name != null && !name.isEmpty()) {
			newComp.setName(name);
		}
	}

	public void setName(final String name) {
		assert (!name.isEmpty());
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/* nLen is the max length of the name */
	public boolean renameAsCopy(int nLen) {
		// If the name already ends in "~1" to "~8", the digit is raised, so "ABC~3" becomes
		// "ABC~4". Otherwise the name is cut to nLen - 2 characters and "~1" is appended, so
		// "ABCDEFGH" with nLen 8 becomes "ABCDEF~1". It returns false only when a "~9" name is
		// already exactly nLen long.
		int nameLen, headLen;
		char n;

		nameLen = name.length();
		StringBuffer strbuf = new StringBuffer(name);
		if (nameLen > 1 && strbuf.charAt(nameLen - 2) == '~') {
			n = strbuf.charAt(nameLen - 1);
			if ('1' <= n && n <= '8') {
				n++;
				strbuf.setCharAt(nameLen - 1, n);
				name = strbuf.toString();
				return true;
			} else if (n == '9' && nameLen == nLen) {
				return false; /* reaches limit */
			}
		}
		headLen = nLen - 2;
		if (nameLen > headLen) {
			strbuf.delete(headLen, nameLen);
		}

		strbuf.append("~1");
		name = strbuf.toString();
		return true;
	}
} /* end of class DbComp */
