package com.ralnoro.risk.modinv.codegen.models;

/**
 * Simplified syntax tree node. Can be an operator (e.g., + - * /, function) or a 'str', which is just generated as-is. Which kind is determined
 * by whether op is non-zero (operator), or ftn is non-null (function).
 */
public class Node {
	public String str; // if this is non-null, we just output it as is.
	public char op = 0; // zero means this is not an operator.
	public String ftn;
	public Integer n;
	public Node[] arg = new Node[3];
	public String lagRelativeVar;

	public Node() {
	}

	/** build a 'str' Node */
	public Node(String s) {
		str = s;
	}

	/** build an operator Node */
	public Node(char o) {
		op = o;
	}

	public boolean isFtn() {
		return ftn != null;
	}

	public boolean isOp() {
		return op != 0;
	}

	public boolean isStr() {
		return str != null;
	}

	/**
	 * Resets every field so the node reads as none of str, operator or function; the arg array
	 * itself is kept and only its slots are nulled.
	 */
	public void clear() {
		str = null;
		op = 0;
		ftn = null;
		n = null;
		arg[0] = null;
		arg[1] = null;
		arg[2] = null;
		lagRelativeVar = null;
	}

	/** copies all fields of the given node into this one */
	public void copyInto(Node that) {
		str = that.str;
		op = that.op;
		ftn = that.ftn;
		n = that.n;
		arg[0] = that.arg[0];
		arg[1] = that.arg[1];
		arg[2] = that.arg[2];
		lagRelativeVar = that.lagRelativeVar;
	}

	/**
	 * Parameter shadows the str field; only the argument is formatted here.
	 */
	private String _toString(Object str) {
		if (str == null)
			return "<null>";
		else
			return str.toString();
	}

	@Override
	public String toString() {
		// Fields that are null or zero are left out, and arg nodes print recursively in
		// parentheses, so a deep tree gives a long nested string.
		return (str == null ? "" : (" str=" + str))
				+ (op == 0 ? "" : (" op=" + Character.toString(op)))
				+ (ftn == null ? "" : "  ftn=" + _toString(ftn))
				+ (n == null ? "" : ("  n=" + _toString(n)))
				+ (arg[0] == null ? "" : ("  arg[0]=(" + arg[0].toString() + ")"))
				+ (arg[1] == null ? "" : ("  arg[1]=(" + arg[1].toString() + ")"))
				+ (arg[2] == null ? "" : ("  arg[2]=(" + arg[2].toString() + ")"))
				+ (lagRelativeVar == null ? "" : lagRelativeVar);
	}
}
