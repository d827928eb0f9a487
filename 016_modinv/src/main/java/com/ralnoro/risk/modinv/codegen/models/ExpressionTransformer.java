/*
 * Rewrites and prints arithmetic expression trees built from Node objects, and solves an equation
 * for one variable. transformAndReduce validates the tree while printing it, expands alias
 * functions into log, lag and arithmetic, then moves lags inward until the printed text stops
 * changing, turns stdize into a division and merges repeated addends. solveForVariable reduces the
 * left side, finds the single path down to the variable, and applies inverse operations to both
 * sides until the variable stands alone. Every rewrite mutates the given nodes in place, so
 * callers' references to a root stay valid.
 */
package com.ralnoro.risk.modinv.codegen.models;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExpressionTransformer {
	final static Log log = LogFactory.getLog(ExpressionTransformer.class);
	/**
	 * Supplies isGenWithinMethod, which picks how lag is printed, and its text for error messages.
	 */
	private ModelCodeGenContext context;

	/**
	 * Generate code for zlag unless set to false
	 */
	private boolean allowZlag = true;
    
	public ExpressionTransformer(ModelCodeGenContext context) {
		this.context = context;
	}
	public ExpressionTransformer(ModelCodeGenContext context, boolean allowZlag) {
		this.context = context;
		this.allowZlag = allowZlag;
	}
        
	/**
	 * Builds a function node with an order and one argument; callers set a second argument
	 * afterwards where needed, as for GET_RF_BY_HORIZON.
	 */
	private Node newFunctionNode(String ftn, Integer ftn_n, Node arg0) {
		Node out = new Node();
		out.ftn = ftn;
		out.n = ftn_n;
		out.arg[0]=arg0;
		return out;
	}
	private Node newOpNode(char op, Node lhs, Node rhs) {
		Node node = new Node(op);
		node.arg[0]=lhs;
		node.arg[1]=rhs;
		return node;
	}

	/**
	 * Overwrites to_node through copyInto and returns it, so a node can be rebuilt while every
	 * parent pointing at it sees the change.
	 */
	private Node copy_node(Node to_node,Node from_node) { 
		to_node.copyInto(from_node);
		return to_node;
	}
    /**
     * Identical references, or both non-null with equal toString text; the cancel checks in the
     * operate_ methods rely on this.
     */
    private boolean same(Node n1, Node n2) {
        if ( n1 == n2 ) return true;
        if ( n1 == null || n2 == null ) return false;
        return (n1.toString().equals(n2.toString()));
    }

	private Node copy(Node node) {
		return copy_node(new Node(), node);
	}
	/**
	 * Copies a node and its three argument subtrees recursively, so alias rewrites can place x
	 * twice in one tree without the two places sharing nodes.
	 */
	private Node deep_copy(Node node) {
		if ( node == null ) 
			return null;
		Node out = copy(node);
        out.arg[0] = deep_copy(node.arg[0]);
        out.arg[1] = deep_copy(node.arg[1]);
        out.arg[2] = deep_copy(node.arg[2]);
        return out;
    }    
    /**
     * Replaces node in place by one of its children, e.g. (a - y) becomes a when arg_index is 0.
     */
    private void pull_up_node(Node node, int arg_index) {
        copy_node(node, node.arg[arg_index]);
    }    

    /**
     * Each node is validated before printing, so printing a whole tree also checks it. A null node
     * prints as empty text.
     */
    private String genNode(Node node) throws MimCodeGenException {
        validate(node);
		if ( node == null )
			return "";
		if ( node.isStr() )
			return node.str;
		if ( node.isFtn() ) {
			// A missing order counts as 1, and order 1 adds no suffix: n=2 prints zlag2(x), n=null
			// prints zlag(x).
			int N = (node.n==null) ? 1 : node.n;
			String nstrDefault1 = (N==1) ? "" : (""+N);
			if ( node.ftn.equals("lag") ) {
				// Inside a method a lag becomes a horizon lookup: with lagRelativeVar h and n=2
				// this prints GET_RF_BY_HORIZON(x, h-2); without a relative variable the second
				// argument is -2.
				if ( context.isGenWithinMethod() ) {
					return "GET_RF_BY_HORIZON("+genNode(node.arg[0]) + ", " + 
						(node.lagRelativeVar==null?"":node.lagRelativeVar) + "-"+N +")";
				}
				else {
				    String ftn = "zlag";
					if (!allowZlag) {
					    ftn = "lag";
					}
				    return ftn + nstrDefault1 + "(" + genNode(node.arg[0]) + ")";
				}
			}
			else if ( node.ftn.equals("square") ) {
			    // The argument is printed once and reused, giving ((x)*(x)).
			    String ftnArg = genNode(node.arg[0]);
                return "((" + ftnArg + ")*(" + ftnArg + "))";
			}
			else if ( node.ftn.equals("GET_RF_BY_HORIZON") ) {
                return node.ftn+"("+genNode(node.arg[0]) + ", " + genNode(node.arg[1]) + " )";
            }

			else {
			    String ftnArg = genNode(node.arg[0]);
				return node.ftn + "(" + ftnArg + ")";
			}
		}
		// Past the checks above the node is a binary operator; validate has already ensured both
		// children exist, which parensRequired depends on.
		char op = node.op;
		String opstr = op+"";
		if ( op=='+' || op=='-' )
			opstr = " " + opstr + " ";
		boolean lp = parensRequired(0, op, node.arg[0]);
		boolean rp = parensRequired(1, op, node.arg[1]);
		return (lp ? "(" : "") +
			genNode(node.arg[0])+
			(lp ? ")" : "") +
			opstr +
			(rp ? "(" : "") +
			genNode(node.arg[1])+
			(rp ? ")" : "");
	}
	
	private static Set<String> PARENS_REQUIRED = new HashSet<String>();
	static {
		PARENS_REQUIRED.add("0+*");
		PARENS_REQUIRED.add("0+/");
		PARENS_REQUIRED.add("0-*");
		PARENS_REQUIRED.add("0-/");
		PARENS_REQUIRED.add("1+-");
		PARENS_REQUIRED.add("1+*");
		PARENS_REQUIRED.add("1+/");
		PARENS_REQUIRED.add("1--");
		PARENS_REQUIRED.add("1-*");
		PARENS_REQUIRED.add("1-/");
		PARENS_REQUIRED.add("1*/");
		PARENS_REQUIRED.add("1//");
	}
	private boolean parensRequired(int pos, char outerOp, Node node) {
		if ( node.isOp() ) {
			char innerOp = node.op;
			String s = Integer.toString(pos)+innerOp+outerOp;
			return PARENS_REQUIRED.contains(s);
		}
		return false;
	}

	/**
	 * Checks one node: exactly one of function, operator or string is set; n appears only on
	 * functions; stdize has three arguments, GET_RF_BY_HORIZON exactly two, other functions
	 * nothing beyond the first; strings have none; operators exactly two. Each breach throws its
	 * own error type.
	 */
	private void validate(Node node) throws MimCodeGenException {
		if ( node == null ) return;
		int count = 0;
		count += node.isFtn() ? 1 : 0;
		count += node.isOp() ? 1 : 0;
		count += node.isStr() ? 1 : 0;
		if ( count == 0 ) 
			throw new MimCodeGenException(MimCodeGenErrorType.no_func_op_str, null);
		if ( count > 1) 
			throw new MimCodeGenException(MimCodeGenErrorType.func_multi_definition, null);
		if ( !node.isFtn() && node.n != null) {
			throw new MimCodeGenException(MimCodeGenErrorType.non_func_w_n_value, null);
		}
		if ( node.isFtn() ) {
			if ( "stdize".equals(node.ftn) ) {
				if ( node.arg[0] == null || node.arg[1] == null || node.arg[2] == null) {
					throw new MimCodeGenException(MimCodeGenErrorType.func_wrong_num_args, null);
				}
			}
			else if ( "GET_RF_BY_HORIZON".equals(node.ftn) ) {
				if ( node.arg[0] == null || node.arg[1] == null || node.arg[2] != null) {
					throw new MimCodeGenException(MimCodeGenErrorType.func_wrong_num_args, null);
				}
			}
			else {
				if ( node.arg[1] != null || node.arg[2] != null) {
					throw new MimCodeGenException(MimCodeGenErrorType.func_wrong_num_args, null);
				}
			}
		}
		if ( node.isStr() ) {
			if ( node.arg[0] != null || node.arg[1] != null || node.arg[2] != null) {
				throw new MimCodeGenException(MimCodeGenErrorType.string_with_args, null);
			}
		}
		if ( node.isOp() ) {
			if ( node.arg[0] == null || node.arg[1] == null || node.arg[2] != null) {
				throw new MimCodeGenException(MimCodeGenErrorType.binary_op_missing, null);
			}
		}
	}
	
	/**
	 * The first print validates the whole tree before any rewrite touches it.
	 */
	public String transformAndReduce(Node node) throws MimCodeGenException {
		String init_state = genNode(node);
		log.trace("  transformAndReduce() initial expression:");
		log.trace("    BEFORE:"+init_state);
		xform_replace_aliases(node);
		if ( log.isTraceEnabled() ) {
			log.trace("    After replacing aliases:" + genNode(node) );
		}
		String s = reduce(node);
		log.trace("  transformAndReduce() changed expression to:");
		log.trace("    AFTER :" + s);
		return s;
	}
	
	/**
	 * The lag rewrites feed each other, since moving a lag past log can expose a lag of a sum or a
	 * lag of a lag, so they repeat until a pass leaves the printed text unchanged. stdize is
	 * expanded only afterwards, so lags can still be moved through it inside the loop.
	 */
	private String reduce(Node node) throws MimCodeGenException {
		String prev_state = "";
		String state = genNode(node);
		do {
			xform_swap_lag(node);
			if ( log.isTraceEnabled() ) {
				log.trace("    After swapping lags with certain functions: " + genNode(node) );
			}
			xform_distribute_lag(node);
			xform_compress_lag_of_lag(node);
			if ( log.isTraceEnabled() ) {
				log.trace("    After distributing and compressing lags: " + genNode(node) );
			}
			prev_state = state;
			state = genNode(node);
		}
		while( ! state.equals(prev_state) );
		
		xform_replaceStdize(node);
		if ( log.isTraceEnabled() ) {
			log.trace("    After replacing stdize(): " + genNode(node) );
		}

		common_addend_elimination(node);
		return genNode(node);
	}
	/**
	 * stdize(x, m, s) becomes (x - m)/s with this node reused as the division; mean and std are
	 * read as plain string nodes. Recursing afterwards descends into the new subtraction and so
	 * reaches x.
	 */
	private void xform_replaceStdize(Node node) {
		if ( node == null || node.isStr() )
			return;
		if ( "stdize".equals(node.ftn) ) {
			Node meanNode = new Node(node.arg[1].str);
			Node stdNode = new Node(node.arg[2].str);
			Node subNode = newOpNode('-', node.arg[0], meanNode);
			node.op = '/';
			node.arg[0] = subNode;
			node.arg[1] = stdNode;
			node.arg[2] = null;
			node.ftn = null;
		}
		xform_replaceStdize(node.arg[0]);
		xform_replaceStdize(node.arg[1]);
		xform_replaceStdize(node.arg[2]);
	}
	/**
	 * Each alias rewrite runs before the children are visited, so the subtrees it creates,
	 * including deep copies of x, are rewritten too. At most one alias applies per node because
	 * each rewrite clears or changes ftn.
	 */
	private void xform_replace_aliases(Node node) {
		if ( node == null || node.isStr() )
			return;
		replace_dif(node);
		replace_return(node);
		replace_inverse(node);
		replace_ratio(node);
		xform_replace_aliases(node.arg[0]);
		xform_replace_aliases(node.arg[1]);
		xform_replace_aliases(node.arg[2]);
	}
	/**
	 * dif_n(x) becomes x - lag_n(x). With a relative variable r the left operand becomes
	 * GET_RF_BY_HORIZON(x, r) and r moves onto the lag.
	 */
	private void replace_dif(Node node) {
		if ( "dif".equals(node.ftn) ) {
			String lagRelativeVar = node.lagRelativeVar;
			Node lag_node = newFunctionNode("lag", node.n, deep_copy(node.arg[0]));
			lag_node.lagRelativeVar = lagRelativeVar;
			node.lagRelativeVar = null;
			node.arg[1] = lag_node;
			node.op = '-';
			node.ftn = null;
			node.n = null;
			if ( lagRelativeVar != null ) {
				Node lhs_node = newFunctionNode("GET_RF_BY_HORIZON", 0, deep_copy(node.arg[0]));
				lhs_node.arg[1] = new Node(lagRelativeVar);
				node.arg[0] = lhs_node;
			}
		}
	}
	/**
	 * return(x) and logratio(x) both become log(x / lag1(x)); the node's own n is dropped. A
	 * relative variable is handled as in replace_dif.
	 */
	private void replace_return(Node node) {
		if ( "return".equals(node.ftn) || "logratio".equals(node.ftn)) {
			String lagRelativeVar = node.lagRelativeVar;
			Node lag_node = newFunctionNode("lag", 1, deep_copy(node.arg[0]));
			lag_node.lagRelativeVar = lagRelativeVar;
			node.lagRelativeVar = null;
			Node div_node = newOpNode('/', node.arg[0], lag_node);
			if ( lagRelativeVar != null ) {
				Node lhs_div_node = newFunctionNode("GET_RF_BY_HORIZON", 0, deep_copy(node.arg[0]));
				lhs_div_node.arg[1] = new Node(lagRelativeVar);
				div_node.arg[0] = lhs_div_node;
			}
			node.ftn = "log";
			node.arg[0] = div_node;
			node.n = null;
		}
	}
	/**
	 * inverse(x) becomes 1.0 / x.
	 */
	private void replace_inverse(Node node) {
		if ( "inverse".equals(node.ftn) ) {
			Node newOneNode = new Node("1.0");
			node.arg[1] = node.arg[0];
			node.arg[0] = newOneNode;
			node.op = '/';
			node.ftn = null;
			node.n = null;
		}
	}
	/**
	 * ratio(x) becomes x / lag1(x), with the same relative-variable handling as replace_dif.
	 */
	private void replace_ratio(Node node) {
		if ( "ratio".equals(node.ftn) ) {
			String lagRelativeVar = node.lagRelativeVar;
			node.op = '/';
			node.arg[1] = newFunctionNode("lag", 1, deep_copy(node.arg[0])); 
			node.arg[1].lagRelativeVar = lagRelativeVar;
			node.lagRelativeVar = null;
			node.ftn = null;
			node.n = null;
			if ( lagRelativeVar != null ) {
				Node lhs_node = newFunctionNode("GET_RF_BY_HORIZON", 0, deep_copy(node.arg[0]));
				lhs_node.arg[1] = new Node(lagRelativeVar);
				node.arg[0] = lhs_node;
			}
		}
	}
	// Turns lag(log(x)) and lag(stdize(x,...)) into log(lag(x)) and stdize(lag(x),...)
	private void xform_swap_lag(Node node) {
		if ( node == null || node.isStr() )
			return;
		if ( "lag".equals(node.ftn) ) {
			Node innerNode = node.arg[0];
			String innerFtn = innerNode.ftn;
			// The outer node takes the inner function and its extra arguments, and the inner node
			// becomes the lag with the outer order and relative variable: lag2(stdize(x,m,s))
			// becomes stdize(lag2(x),m,s).
			if ("log".equals(innerFtn) || "stdize".equals(innerFtn)) {
				node.ftn = innerFtn;
				innerNode.n = node.n;
				innerNode.lagRelativeVar = node.lagRelativeVar;
				node.lagRelativeVar = null;
				innerNode.ftn = "lag";
				node.arg[1] = innerNode.arg[1];
				node.arg[2] = innerNode.arg[2];
				innerNode.arg[1] = null;
				innerNode.arg[2] = null;
				node.n = null;
			}
		}
		xform_swap_lag(node.arg[0]);
		xform_swap_lag(node.arg[1]);
		xform_swap_lag(node.arg[2]);
	}
	private void xform_distribute_lag(Node node) {
		if ( node == null || node.isStr() )
			return;
		// lag_N(a ± b) becomes lag_N(a) ± lag_N(b). The lag node is reused as the new ± node and
		// the old ± node as the first lag, so the parent's reference needs no update.
		if ( "lag".equals(node.ftn) && (node.arg[0].op == '-' || node.arg[0].op=='+' ))
		{
			Node in_lag = node;
			Node in_addsub = node.arg[0];
			Node out_addsub = in_lag;
			Node out_lag1 = in_addsub;
			Node out_lag2 = new Node();
			
			Integer N = in_lag.n;
			char op = in_addsub.op;
			Node a = in_addsub.arg[0];
			Node b = in_addsub.arg[1];

			out_addsub.op = op;
			out_addsub.arg[0] = out_lag1;
			out_addsub.arg[1] = out_lag2;
			out_addsub.ftn =null;
			out_addsub.n =null;
			out_lag1.ftn="lag"; out_lag1.n=N; out_lag1.arg[0]=a; out_lag1.arg[1]=null; out_lag1.op=0; out_lag1.lagRelativeVar=in_lag.lagRelativeVar;
			out_lag2.ftn="lag"; out_lag2.n=N; out_lag2.arg[0]=b; out_lag2.arg[1]=null; out_lag2.op=0; out_lag2.lagRelativeVar=in_lag.lagRelativeVar;
		}
		// Recursing after the rewrite reaches the new lag nodes, so lag(a + b + c) is split fully
		// in one pass.
		xform_distribute_lag(node.arg[0]);
		xform_distribute_lag(node.arg[1]);
		xform_distribute_lag(node.arg[2]);
	}
	private void xform_compress_lag_of_lag(Node node) {
		if ( node == null || node.isStr() )
			return;
		if ( "lag".equals(node.ftn) && "lag".equals(node.arg[0].ftn)) {
			// Lag orders add: lag2(lag3(x)) becomes lag5(x). A null n counts as 1.
			node.n = (node.n==null ? 1 : node.n) + (node.arg[0].n==null ? 1 : node.arg[0].n);
			node.arg[0] = node.arg[0].arg[0];
			// Re-checks the same node so lag(lag(lag(x))) collapses to lag3(x) before descending.
			xform_compress_lag_of_lag(node);
		}
		else {
			xform_compress_lag_of_lag(node.arg[0]);
			xform_compress_lag_of_lag(node.arg[1]);
			xform_compress_lag_of_lag(node.arg[2]);
		}
	}
	
	/**
	 * Applies exp to one side in place: log(a) unwraps to a, anything else is wrapped as exp(...).
	 */
	private void operate_raise_e_to(Node x) {
	    if ( "log".equals(x.ftn) ) {
	        pull_up_node(x,0);
	    }
	    else {
    		Node new_x = copy(x);
    		x.clear();
    		x.ftn = "exp";
    		x.arg[0] = new_x;
	    }
	}
	
	/**
	 * Rewrites x in place to x + y, unless x is already (a - y), which cancels to a. y is
	 * deep-copied so the result shares no nodes with y's tree. The three methods below follow the
	 * same pattern with their own inverse pairs.
	 */
	private void operate_add_to(Node x, Node y) {
		if ( x.op == '-' && same(x.arg[1], y) ) {
			pull_up_node(x,0);
		}
		else {
			Node new_x = copy(x);
			x.clear();
			x.op = '+';
			x.arg[0] = new_x;
			x.arg[1] = deep_copy(y);
		}
	}
	private void operate_subtract_from(Node x, Node y) {
		if ( x.op == '+' && same(x.arg[1], y) ) {
			pull_up_node(x,0);
		}
		else {
			Node new_x = copy(x);
			x.clear();
			x.op = '-';
			x.arg[0] = new_x;
			x.arg[1] = deep_copy(y);
		}
	}
	private void operate_mult_by(Node x, Node y) {
		if ( x.op == '/' && same(x.arg[1], y) ) {
			pull_up_node(x,0);
		}
		else {
			Node new_x = copy(x);
			x.clear();
			x.op = '*';
			x.arg[0] = new_x;
			x.arg[1] = deep_copy(y);
		}
	}
	private void operate_divide_by(Node x, Node y) {
		if ( x.op == '*' && same(x.arg[1], y) ) {
			pull_up_node(x,0);
		}
		else {
			Node new_x = copy(x);
			x.clear();
			x.op = '/';
			x.arg[0] = new_x;
			x.arg[1] = deep_copy(y);
		}
	}

	/**
	 * The right side starts as one string node holding rhsStart verbatim. Example for y in log(y)
	 * - c = z: adding c gives log(y) = z + c, then exp gives y = exp(z + c), which is returned.
	 */
	public String solveForVariable(String var, Node lhsStart, String rhsStart) throws MimCodeGenException {
	    log.trace("** Solving for variable "+ var + " in: " + genNode(lhsStart) + "=" + rhsStart +";");
	    
	    transformAndReduce(lhsStart);
	    Node lhs = lhsStart;
		Node rhs = new Node(rhsStart);

		generalizedSolveForVariable(var, lhs, rhs);
		common_addend_elimination(rhs);
		
		String lhs_str = genNode(lhs);
		String rhs_str = genNode(rhs);
		
		log.trace("** Solving logic converted equation to: " + lhs_str+'='+rhs_str+"\n");
		
		if ( !var.equalsIgnoreCase(lhs.str) ) {
			System.err.println("Could not solve for variable " + var + " in equation " 
					+ lhs_str + "=" + rhs_str);
			log.error("Could not solve for variable " + var + " in equation " 
					+ lhs_str + "=" + rhs_str + "  .  Context is "+context.toString());
			throw new MimCodeGenException(MimCodeGenErrorType.could_not_solve_var_in_eq, 
				new Object[] {var, lhs_str + "=" + rhs_str});
		}

		return rhs_str;
	}



	/**
	 * The variable must occur exactly once outside lag calls; none or several occurrences each
	 * raise their own error.
	 */
	private void generalizedSolveForVariable(String var, Node lhs, Node rhs) throws MimCodeGenException {
		List<List<Integer>> outPaths = new ArrayList<List<Integer>>();
		List<Integer> curPath = new ArrayList<Integer>();
		findVarNodePaths(var, lhs, outPaths, curPath);
		if ( outPaths.size() != 1 ) {
			String lhs_str = genNode(lhs);
			String rhs_str = genNode(rhs);
			if ( outPaths.size() == 0 ) {
				System.err.println("Could not find variable " + var + " in equation " 
					+ lhs_str + "=" + rhs_str);
				log.error("Could not find variable " + var + " in equation " 
					+ lhs_str + "=" + rhs_str);
				throw new MimCodeGenException(MimCodeGenErrorType.could_not_find_var_in_eq, 
					new Object[] {var, lhs_str + "=" + rhs_str});
			}
			else {
				System.err.println("Could not solve for multiple instances of variable " + var + " in equation " 
					+ lhs_str + "=" + rhs_str);
				log.error("Could not solve for multiple instances of variable " + var + " in equation " 
					+ lhs_str + "=" + rhs_str);
				throw new MimCodeGenException(MimCodeGenErrorType.could_not_solve_multi_inst_var_in_eq, 
					new Object[] {var, lhs_str + "=" + rhs_str});
			}
		}
		solveByXforms(var, lhs, rhs, outPaths.get(0));
	}

	/**
	 * path lists from the root which child (0 left, 1 right) leads to the variable. Each step
	 * undoes the top of lhs on both sides so lhs shrinks to that child, and the next step works on
	 * the new top.
	 */
	private void solveByXforms(String var, Node lhs, Node rhs, List<Integer> path) throws MimCodeGenException {
		for ( int leftOrRight : path ) {
			boolean left = leftOrRight == 0;
			if ( left ) {
				if ( lhs.isFtn() ){ 
					xformUndoFunction(lhs, rhs);
				}							
				else if ( lhs.op == '+' ) {
					logBefore("  Subtracting from both sides: ",lhs.arg[1], lhs, rhs);
					// rhs must change first: the lhs call rebuilds lhs, after which lhs.arg[1] no
					// longer names the addend. On lhs the operation cancels, (a + b) - b pulling
					// up a.
					operate_subtract_from(rhs, lhs.arg[1]);
					operate_subtract_from(lhs, lhs.arg[1]);
					logAfter(lhs, rhs);
				}
				else if ( lhs.op == '-' ) {
					logBefore("  Adding to both sides: ",lhs.arg[1], lhs, rhs);
					operate_add_to(rhs,     lhs.arg[1]);
					operate_add_to(lhs,     lhs.arg[1]);
					logAfter(lhs, rhs);
				}
				else if ( lhs.op == '*' ) {
					logBefore("  Dividing both sides: ",lhs.arg[1], lhs, rhs);
					operate_divide_by(rhs,  lhs.arg[1]);
					operate_divide_by(lhs,  lhs.arg[1]);
					logAfter(lhs, rhs);
				}
				else if ( lhs.op == '/' ) {
					logBefore("  Multiplying both sides: ",lhs.arg[1], lhs, rhs);
					operate_mult_by(rhs,    lhs.arg[1]);
					operate_mult_by(lhs,    lhs.arg[1]);
					logAfter(lhs, rhs);
				}
				else
					throw new MimCodeGenException(MimCodeGenErrorType.could_not_solve_for_var, new Object[] {var});
			}
			else {
				// Variable in the right operand: a + x = r gives x = r - a, and a * x = r gives x
				// = r/a, with lhs pulled up to x.
				if ( lhs.op == '+' ) {
					logBefore("  Subtracting from both sides: ",lhs.arg[0], lhs, rhs);
					operate_subtract_from(rhs, lhs.arg[0]);
					pull_up_node(lhs, 1);
					logAfter(lhs, rhs);
				}
				else if ( lhs.op == '-' ) {
					logBefore("  Changing x-y=rhs  to x-rhs=y ",null, lhs, rhs);
					// Two swaps are needed: a - x = r becomes a - r = x, then the sides are
					// exchanged to x = a - r, keeping the variable's subtree on the left for the
					// next step.
					Node tmp = deep_copy(rhs);
					rhs.copyInto(lhs.arg[1]);
					lhs.arg[1] = tmp;	
					logAfter(lhs, rhs);

					logBefore("  Changing x-rhs=y   to   y=x-rhs",null, lhs, rhs);
					tmp = deep_copy(lhs);
					lhs.copyInto(rhs);
					rhs.copyInto(tmp);
					logAfter(lhs, rhs);
				}
				else if ( lhs.op == '*' ) {
					logBefore("  Dividing both sides: ",lhs.arg[0], lhs, rhs);
					operate_divide_by(rhs,     lhs.arg[0]);
					pull_up_node(lhs, 1);
					logAfter(lhs, rhs);
				}
				else if ( lhs.op == '/' ) {
					logBefore("  Changing x/y=rhs  to x/rhs=y ",null, lhs, rhs);
					// Same two swaps as subtraction: a/x = r gives x = a/r.
					Node tmp = deep_copy(rhs);
					rhs.copyInto(lhs.arg[1]);
					lhs.arg[1] = tmp;	
					logAfter(lhs, rhs);

					logBefore("  Changing x/rhs=y   to   y=x/rhs",null, lhs, rhs);
					tmp = deep_copy(lhs);
					lhs.copyInto(rhs);
					rhs.copyInto(tmp);
					logAfter(lhs, rhs);
				}
			}
		}
		// The transformations must leave the variable alone on the left-hand side
		if ( ! var.equalsIgnoreCase(lhs.str) )
			throw new MimCodeGenException(MimCodeGenErrorType.could_not_solve_for_var, new Object[] {var});
	}

	/**
	 * Only log can be undone; any other function on the variable's path raises
	 * unsupported_function.
	 */
	private void xformUndoFunction(Node lhs, Node rhs)  throws MimCodeGenException {
		if ( "log".equals(lhs.ftn) ) {
			logBefore("  Raise e to the power of each side: ",null, lhs, rhs);
			operate_raise_e_to(lhs);
			operate_raise_e_to(rhs);
			logAfter(lhs, rhs);
		}
		else {
			throw new MimCodeGenException(MimCodeGenErrorType.unsupported_function, new Object[] {lhs.ftn});
		}
	}
	/**
	 * Prints only when trace logging is on, so the extra genNode calls are skipped otherwise.
	 */
	private void logBefore(String msg, Node node, Node lhs, Node rhs) throws MimCodeGenException {
		if ( log.isTraceEnabled() ) {
			log.trace(msg + (node!=null ? genNode(node) : ""));
			log.trace("    before LHS="+genNode(lhs));
			log.trace("    before RHS="+genNode(rhs));
		}
	}
	private void logAfter(Node lhs, Node rhs) throws MimCodeGenException {
		if ( log.isTraceEnabled() ) {
			log.trace("    after LHS="+genNode(lhs));
			log.trace("    after RHS="+genNode(rhs));
		}
	}

	/**
	 * Lag calls are not entered, so a lagged variable does not count as an occurrence. Only arg[0]
	 * and arg[1] are searched; the variable as a direct third-argument string throws
	 * var_ref_in_code_seg.
	 */
	private void findVarNodePaths(String var, Node node, List<List<Integer>> outPaths, List<Integer> curPath) throws MimCodeGenException {
		if ( node == null )
			return;
		if ( var.equalsIgnoreCase(node.str) ) {
			outPaths.add(new ArrayList<Integer>(curPath));
			return;
		}
		if ( "lag".equals(node.ftn) )
			return;
		// curPath is shared and backtracked: each index is appended before descending and removed
		// after, and each hit stores its own copy.
		curPath.add(0);
		findVarNodePaths(var, node.arg[0], outPaths, curPath);
		curPath.remove(curPath.size()-1);
		curPath.add(1);
		findVarNodePaths(var, node.arg[1], outPaths, curPath);
		curPath.remove(curPath.size()-1);
		if ( node.arg[2] != null && var.equalsIgnoreCase(node.arg[2].str) )
			throw new MimCodeGenException(MimCodeGenErrorType.var_ref_in_code_seg, null);
	}


	/**
	 * Flattens the top chain of + and - into signed terms, cancels and counts terms with equal
	 * text, and rebuilds. E.g. a + a - b becomes a*2 - b, and a - a becomes 0.
	 */
	private void common_addend_elimination(Node expr) throws MimCodeGenException {
		String before = genNode(expr);
		
		List<Node> positives = new ArrayList<Node>();
		List<Node> negatives = new ArrayList<Node>();
		factorAdds(expr, positives, positives, negatives);
		
		Node new_expr = combine_subexprs(expr, positives, negatives);
		// Rebuilding the root in place lets callers' references see the merged form.
		expr.copyInto(new_expr);

		String after = genNode(expr);
		if ( !before.equals(after) ) {
			if ( log.isTraceEnabled() ) {
				log.trace("  Common subexpression elimination changed the expression");
				log.trace("    before:\n"+before);
				log.trace("    after :\n"+after);
			}
		}
	}
	/**
	 * Any node other than + or - counts as one term, even if it contains sums. The right operand
	 * of '-' goes to the other list; current is local, so the flip lasts only for that subtree: in
	 * (a - b) + c only b is negative, and a - (b - c) puts c back among positives. The caller
	 * passes the positive list twice, and flipCurrent compares identities, so it toggles between
	 * the two lists.
	 */
	private void factorAdds(Node expr, List<Node> current, List<Node> negatives, List<Node> positives) {
		if ( expr.op == '+' ) {
			factorAdds(expr.arg[0], current, negatives, positives);
			factorAdds(expr.arg[1], current, negatives, positives);
		}
		else if ( expr.op == '-' ) {
			factorAdds(expr.arg[0], current, negatives, positives);
			current = flipCurrent(current, negatives, positives);
			factorAdds(expr.arg[1], current, negatives, positives);
		}
		else {
			current.add(expr);
		}
	}
	private List<Node> flipCurrent(List<Node> current, List<Node> negatives, List<Node> positives) {
		if ( current == negatives )
			return positives;
		else
			return negatives;
	}
	/**
	 * Each positive adds 1 and each negative subtracts 1 under its printed text, so matching terms
	 * cancel. Positive terms printing as 0 or 0.0 are skipped. The first node seen for a text
	 * stands for all of them.
	 */
	private Node combine_subexprs(Node top_expr, List<Node> positives, List<Node> negatives) throws MimCodeGenException {
		Map<String, Integer> exprstr_to_count = new HashMap<String, Integer>();
		Map<String, Node> exprstr_to_expr = new HashMap<String, Node>();
		for ( Node expr : positives ) {
			String s = genNode(expr);
			if ( "0.0".equals(s)|| "0".equals(s) )
				continue;
			Integer count = exprstr_to_count.get(s);
			if ( count == null ) {
				count = 0;
				exprstr_to_expr.put(s,expr);
			}
			exprstr_to_count.put(s, ++count);
		}
		for ( Node expr : negatives ) {
			String s = genNode(expr);
			Integer count = exprstr_to_count.get(s);
			if ( count == null ) {
				count = 0;
				exprstr_to_expr.put(s,expr);
			}
			exprstr_to_count.put(s, --count);
		}

		// Within one count, plain names precede compound terms, then toString order applies.
		Comparator<Node> nodeStringComparator =  new Comparator<Node>() {
			@Override
			public int compare(Node a, Node b) {
				if ( a.isStr() && !b.isStr() )
					return -1;
				if ( !a.isStr() && b.isStr() )
					return 1;
				return a.toString().compareTo(b.toString());
			}
	    };

		// Counts are walked from highest down, so positive terms come first.
		SortedMap<Integer, Set<Node>> orderedExprs = new TreeMap<Integer, Set<Node>>();
		for ( Map.Entry<String, Integer> entry : exprstr_to_count.entrySet() ) {
			String s = entry.getKey();
			int count = entry.getValue();
			if ( count == 0 ) {
				continue;
			}
			Node expr = exprstr_to_expr.get(s);
			Set<Node> nodes = orderedExprs.get(count);
			if ( nodes == null ) {
				nodes = new TreeSet<Node>(nodeStringComparator);
				orderedExprs.put(count, nodes);
			}
			nodes.add(expr);
		}
		// A holder node only: terms accumulate in arg[0], which is pulled up at the end.
		Node new_expr = new Node('+');
		List<Integer> countsDescending = new ArrayList<Integer>(orderedExprs.keySet());
		Collections.reverse(countsDescending);
		for ( Integer count : countsDescending ) {
			for ( Node expr : orderedExprs.get(count) ) {
				int absCount = Math.abs(count);
				// A count other than ±1 becomes a factor on the term, e.g. count -3 of b subtracts
				// b*3.
				if ( absCount != 1 ) {
					operate_mult_by(expr, new Node(""+absCount));
				}
				
				if ( new_expr.arg[0] == null ) {
					// A negative first term is written as 0.0 minus that term, e.g. 0.0 - b.
					if ( count < 0 ) {
						new_expr.arg[0] = new Node("0.0");
						operate_subtract_from(new_expr.arg[0], expr);
					}
					else
						new_expr.arg[0] = expr;
				}
				else {
					if ( count < 0 ) {
						operate_subtract_from(new_expr.arg[0], expr);
					}
					else
						operate_add_to(new_expr.arg[0], expr);
				}
			}
		}
		// Every term cancelled or was zero, so the sum is the literal 0.
		if ( new_expr.arg[0] == null )
			// return the Zero as Node
			new_expr = new Node("0");
		else
			pull_up_node(new_expr, 0);
		return new_expr;
	}

	
}
